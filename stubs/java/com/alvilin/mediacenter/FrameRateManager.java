package com.alvilin.mediacenter;

/**
 * Stand-in for the host's frame-rate watchdog. With the soft decoder (0) and the check on, a
 * frame rate above 0 but below MIN_FRAME_RATE on LOW_POLLS polls in a row calls
 * onVideoFrameRateTooLow once. Any other decoder, or a good rate, resets the count.
 */
public class FrameRateManager {

    public interface OnFrameRateCallback {
        void onVideoFrameRateTooLow();
    }

    static final int MIN_FRAME_RATE = 15;
    static final int LOW_POLLS = 5;

    private int decoder;
    private final boolean checkEnabled;
    private int lowCount;
    private boolean reported;
    private OnFrameRateCallback callback;

    public FrameRateManager(int decoder, boolean checkEnabled) {
        this.decoder = decoder;
        this.checkEnabled = checkEnabled;
    }

    public void setDecoder(int decoder) {
        this.decoder = decoder;
        lowCount = 0;
        reported = false;
    }

    public void setOnFrameRatECallback(OnFrameRateCallback callback) {
        this.callback = callback;
    }

    /**
     * Called once per position poll with the player's current frame rate.
     */
    public void checkFrameRate(int position, int frameRate) {
        if (!checkEnabled || decoder != 0 || reported) {
            return;
        }
        if (frameRate > 0 && frameRate < MIN_FRAME_RATE) {
            if (++lowCount >= LOW_POLLS) {
                reported = true;
                if (callback != null) {
                    callback.onVideoFrameRateTooLow();
                }
            }
        } else {
            lowCount = 0;
        }
    }
}
