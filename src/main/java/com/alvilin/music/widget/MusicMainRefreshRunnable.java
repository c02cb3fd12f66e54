/*
 * When run, asks the main view to show its buffering state.
 */
package com.alvilin.music.widget;

class MusicMainRefreshRunnable implements Runnable {
    final MusicMainView view;

    MusicMainRefreshRunnable(MusicMainView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.showBuffering();
    }
}
