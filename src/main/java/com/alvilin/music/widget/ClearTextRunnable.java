/*
 * When run, blanks the main view's title text and singer name text.
 */
package com.alvilin.music.widget;

class ClearTextRunnable implements Runnable {

    final MusicMainView view;

    ClearTextRunnable(MusicMainView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.mvTitleView.setText("");
        view.singerNameView.setText("");

    }
}
