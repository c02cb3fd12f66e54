/*
 * When run, makes the main view's pause/play, favIcon, next and video layout views focusable, so
 * focus can reach them again.
 */
package com.alvilin.music.widget;

class FocusRefreshRunnable implements Runnable {
    final MusicMainView view;

    FocusRefreshRunnable(MusicMainView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.pausePlayIcon.setFocusable(true);
        view.favIcon.setFocusable(true);
        view.nextIcon.setFocusable(true);
        view.videoLayout.setFocusable(true);

    }
}
