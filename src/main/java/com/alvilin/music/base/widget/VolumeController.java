/*
 * Controls the music stream of AudioManager in its own steps from 0 to maxVolume, and keeps a
 * saved level so that muting can be undone. Key presses, setVolume and the step methods all go
 * through applyVolume. It writes the stream, re-reads it into currentVolume and calls the
 * listener, so setListener must be called before any change.
 */
package com.alvilin.music.base.widget;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

public class VolumeController {

	private VolumeChangeListener listener;
	private AudioManager audioManager;
	private int maxVolume;
	private int currentVolume;
	/**
	 * The level restored when a change arrives while muted; it starts at 1 if the stream is at 0
	 * at construction.
	 */
	private int savedVolume;
	/**
	 * Stream steps per controller step; it is 1.0 when percent is -1, as the constructor passes.
	 */
	private float volumeScale;
	
	public VolumeController(Context context) {
		initVolume(context, -1);
	}
	
	private void applyVolume(int volume, boolean relative) {
        // While muted, an absolute change or a non-positive relative one restores savedVolume
        // instead; so mute() at 0 unmutes, and volumeUp at 0 jumps to the saved level.
        if (isMuted() && (!relative || volume <= 0)) {
            volume = savedVolume;
        }
        if (volume < 0) {
            volume = 0;
        } else if (volume > maxVolume) {
            volume = maxVolume;
        }
        volume = (int) (volume * volumeScale);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        // Checked before refreshVolume, so it stores the level in effect before this change:
        // muting from 7 saves 7.
        if (!isMuted()) {
            savedVolume = currentVolume;
        }
        refreshVolume();
        listener.onVolumeChanged();
	}
	
	private void initVolume(Context context, int percent) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int maxAudioVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (percent != -1) {
            maxVolume = percent;
        } else {
            maxVolume = maxAudioVolume;
        }
		volumeScale = (float)maxAudioVolume / maxVolume;
		refreshVolume();
		if (isMuted()) {
			savedVolume = 1;
		}
	}
	
	public void refreshVolume() {
		currentVolume = readCurrentVolume();
	}
	
	public void setVolume(int percent) {
	    applyVolume(percent, true);
	}
	
	public void setListener(VolumeChangeListener l) {
		listener = l;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The code is read from the event, not the keyCode argument; returning true consumes the
		// key.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			volumeUp();
			return true;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            volumeDown();
            return true;
        case KeyEvent.KEYCODE_VOLUME_MUTE:
        case KeyEvent.KEYCODE_MUTE:
            mute();
            return true;
		}
		return false;
	}
	
	public int readCurrentVolume() {
		int cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Rounds up: with a scale of 1.5, a stream value of 4 gives 2 plus 1 for the remainder, so
		// 3.
		int c = (int) (cur / volumeScale);
        if ((cur % volumeScale) > 0) {
            c += 1;
        }
        return c;
	}
	
	public boolean isVolumeKey(int keyCode, KeyEvent event) {
		switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_MUTE:
        case KeyEvent.KEYCODE_VOLUME_MUTE:
            return true;
        }
        return false;
	}
	
	public int getCurrentVolume() {
		return currentVolume;
	}
	
	public int getMaxVolume() {
		return maxVolume;
	}
	
	public boolean isMuted() {
		return (currentVolume == 0);
	}
	
	/**
	 * 增加一级音量
	 */
	public void volumeUp() {
	    applyVolume(currentVolume + 1, false);
	}
	
	/**
	 * 减少一级音量
	 */
	public void volumeDown() {
		// While muted, applyVolume substitutes savedVolume, so this call restores the saved level;
		// it is skipped when that level is 1 or less.
		if (!isMuted() || savedVolume > 1) {
		    applyVolume(currentVolume - 1, false);
		}
	}
	
	public void mute() {
	    applyVolume(0, false);
	}

}
