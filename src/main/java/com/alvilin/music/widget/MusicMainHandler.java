/*
 * Runs the main view's deferred UI work on the looper of the thread that created it: hiding the
 * controls, seeking, applying a play control state, tidying up after a seek, and loading a
 * background image from a URL. Each case expects a set obj type, and any exception, including a
 * failed cast, is caught and printed.
 */
package com.alvilin.music.widget;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class MusicMainHandler extends Handler {

    final MusicMainView view;

    MusicMainHandler(MusicMainView view) {
        this.view = view;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            switch (msg.what) {
            case MusicMainView.MSG_DELAY_HIDE:
                view.showControls(false);
                break;

            case MusicMainView.MSG_SEEK_TO:
                // MSG_SEEK_TO must carry an Integer position.
                view.seekTo((Integer) msg.obj);
                break;

            case MusicMainView.MSG_POST_STATE_CHANGE:

                // obj must be a PlayControlState, which the static applySeekState applies to the
                // view.
                PlayControlState state = (PlayControlState) msg.obj;
                MusicMainView.applySeekState(view, state);
                break;

            case MusicMainView.MSG_POST_SEEK_COMPLETE:

                if (view.centerView != null) {
                    view.centerView.setVisibility(View.GONE);
                    // After a seek while paused, the center view is hidden, its seek text is
                    // cleared and it shows the pausing state.
                    if (view.isPaused()) {
                        view.centerView.setSeekPosition("");
                        view.centerView.setCurrentPlayState(PlayControlState.PAUSING);
                    }
                }

                break;

            case MusicMainView.MSG_POST_BACKGROUND:

                // The image loads into blurBackground only when obj is a String URL and an image
                // loader exists.
                if (msg.obj instanceof String && view.imageLoader != null) {
                    view.imageLoader
                            .loadImageByUrl((String) msg.obj, view.blurBackground);
                }
                break;

            default:
                break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
