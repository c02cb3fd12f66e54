/*
 * A volume overlay with an icon and a bar: the user changes volume by touch, D-pad or volume keys,
 * and the overlay hides five seconds after the last change. Child views are looked up in
 * onFinishInflate, so the layout must contain volume_icon and volume_progress. VolumeController
 * holds the volume and calls onVolumeChanged to refresh the view; touch changes reach it only on
 * release.
 */
package com.alvilin.music.base.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.music.R;

public class VolumeViewVertical extends ScaledRelativeLayout implements VolumeChangeListener{
	
	private final static int HIDE_VOLUME_TIMEOUT = 5000;
	final static int HIDE_VOLUME_VIEW = 1;
	
	private VolumeProgressBar progressBar;
	private ImageView icon;
	private boolean systemVolume;
	private VolumeController volumeController;
	
	public VolumeViewVertical(Context context) {
		this(context, null, 0);
	}

	public VolumeViewVertical(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VolumeViewVertical(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Maps y to a volume, with the bar top as max and the bottom as 0: for top 100, height 200,
	 * max 15 and y 200, (200-200+100)*15/200 = 7.5, rounded up to 8.
	 */
	private int positionToVolume(float y) {
		int value;
		if (y <= progressBar.getTop()) {
			value = progressBar.getMax();
		} else if (y >= progressBar.getBottom()) {
			value = 0;
		} else {
			value = (int) Math.ceil(((progressBar.getHeight() - y + progressBar.getTop()) * progressBar.getMax() / progressBar
					.getHeight()));
		}
		return value;
	}

	private boolean handleTouch(MotionEvent event) {
		boolean ret = true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			progressBar.setProgress(positionToVolume(event.getY()));
			break;
		// Down and move only update the bar; the volume is set once, when the finger lifts.
		case MotionEvent.ACTION_UP:
			int value = positionToVolume(event.getY());
			progressBar.setProgress(value);
			volumeController.setVolume(value);
			break;
		default:
			ret = false;
			break;
		}

		return ret;
	}

	private void initViews() {
		volumeController = new VolumeController(getContext());
		volumeController.setListener(this);
		icon = (ImageView) findViewById(R.id.volume_icon);
		progressBar = (VolumeProgressBar) findViewById(R.id.volume_progress);
		progressBar.setOrientation(false);
		progressBar.setMax(volumeController.getMaxVolume());
		refreshVolumeView();
		systemVolume = AbsMediaPlayer.isUseSystemVolume();
	}

	@Override
	public void onVolumeChanged() {
		refreshVolumeView();
	}

	public void updateVolume(boolean isVolumeUp, boolean isVolumeMute) {
		if (isVolumeMute) {
			volumeController.mute();
		} else {
			if (isVolumeUp) {
				volumeController.volumeUp();
			} else {
				volumeController.volumeDown();
			}
		}
		showVolumeBar();
	}

	public void refreshVolumeView() {
		volumeController.refreshVolume();
		if (null != progressBar) {
			progressBar.setProgress(volumeController.getCurrentVolume());
		}
		// icon is used without a null check, so this must run only after initViews has found it.
		if (volumeController.isMuted()) {
			icon.setImageResource(R.drawable.video_volume_mute);
		} else {
			icon.setImageResource(R.drawable.video_volume_voice);
		}
	}

	public boolean isUseSystemVolume() {
		return systemVolume;
	}

	/**
	 * Carries the delayed HIDE_VOLUME_VIEW message; VolumeHideHandler handles it.
	 */
	Handler hideHandler = new VolumeHideHandler(this);

	public void showVolumeBar() {
		// Each show restarts the 5000 ms timer, so the bar hides five seconds after the last
		// interaction.
		hideHandler.removeMessages(HIDE_VOLUME_VIEW);
		setVisibility(View.VISIBLE);
		hideHandler.sendEmptyMessageDelayed(HIDE_VOLUME_VIEW, HIDE_VOLUME_TIMEOUT);
	}


	public void hideVolumeBar() {
		hideHandler.removeMessages(HIDE_VOLUME_VIEW);
		setVisibility(View.GONE);
	}


	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_DPAD_UP:
			// D-pad up and down are rewritten as volume keys so the controller treats them like
			// hardware buttons; the bar shows only if the controller consumes the key.
			event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
			break;
		default:
			break;
		}
		ret = volumeController.onKeyDown(event.getKeyCode(), event);
		if (ret) {
			showVolumeBar();
		}
		return ret;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_DPAD_UP:
			event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
			// Key-up changes nothing; it only reports whether the key, after the same remapping,
			// is a volume key.
			ret = volumeController.isVolumeKey(event.getKeyCode(), event);
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN);
			ret = volumeController.isVolumeKey(event.getKeyCode(), event);
			break;
		default:
			ret = volumeController.isVolumeKey(keyCode, event);
			break;
		}
		return ret;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;
		if (handleTouch(event)) {
			showVolumeBar();
			ret = true;
		} else {
			ret = super.onTouchEvent(event);
		}
		return ret;
	}

}
