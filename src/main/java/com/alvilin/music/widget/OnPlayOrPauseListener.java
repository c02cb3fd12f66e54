package com.alvilin.music.widget;

/**
 *
 * Listens for changes of the play or pause state.
 *
 */
public interface OnPlayOrPauseListener {

    /**
     * paused is true when playback is now paused, and false when it is playing.
     */
    public void onPlayOrPause(boolean paused);

}
