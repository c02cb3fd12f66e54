/*
 * Wraps one android.media.MediaPlayer per instance and forwards each call to it, with callbacks
 * re-wrapped so listeners receive this object instead of the MediaPlayer. The pixel format given
 * to setDisplay is dropped. getFrameRate gives 0 when the track list cannot be read or has no
 * video track with a frame rate.
 */
package com.alvilin.mediacenter.player;

import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

/**
 * Stand-in for the host's hardware player: hands every call on to android.media.MediaPlayer and
 * reports its callbacks as this AbsMediaPlayer.
 */
class SystemMediaPlayer extends AbsMediaPlayer {

    private final MediaPlayer player = new MediaPlayer();

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        player.setOnPreparedListener(mp -> listener.onPrepared(this));
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        player.setOnErrorListener((mp, what, extra) -> listener.onError(this, what, extra));
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        player.setOnCompletionListener(mp -> listener.onCompletion(this));
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        player.setOnVideoSizeChangedListener((mp, w, h) -> listener.onVideoSizeChangedListener(this, w, h));
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        player.setOnBufferingUpdateListener((mp, percent) -> listener.onBufferingUpdate(this, percent));
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        player.setOnSeekCompleteListener(mp -> listener.onSeekComplete(this));
    }

    /**
     * The hardware player starts at 0; the caller seeks to the start position once prepared.
     */
    @Override
    public void setDataSource(String url, int startPosition) throws Exception {
        player.setDataSource(url);
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        player.setDisplay(holder);
    }

    @Override
    public void setDisplay(SurfaceHolder holder, int format) {
        player.setDisplay(holder);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        player.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public void prepareAsync() {
        player.prepareAsync();
    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void seekTo(int msec) {
        player.seekTo(msec);
    }

    @Override
    public void release() {
        player.release();
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public int getVideoWidth() {
        return player.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return player.getVideoHeight();
    }

    /**
     * The video track's frame rate, or 0 when the player does not know it.
     */
    @Override
    public int getFrameRate() {
        try {
            for (MediaPlayer.TrackInfo track : player.getTrackInfo()) {
                MediaFormat format = track.getFormat();
                if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO
                        && format != null && format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                    return format.getInteger(MediaFormat.KEY_FRAME_RATE);
                }
            }
        } catch (RuntimeException e) {
            // no track information from this player
        }
        return 0;
    }
}
