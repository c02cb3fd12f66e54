/*
 * A GridView that reports fast horizontal swipes to a listener and, on KITKAT and newer, claims
 * touch mode while visible until it gains focus or a valid selection. Touch events are inspected
 * in dispatchTouchEvent before normal handling, so scrolling works as usual. A velocity tracker
 * lives for one gesture, from the first move to the up event.
 */
package com.alvilin.music.base.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.GridView;

public class FlingGridView extends GridView {
	
	private float downX;
	private final int flingMinSdk = Build.VERSION_CODES.KITKAT;
	private VelocityTracker velocityTracker;
	private boolean touchMode = false;
	private boolean flinging = false;
	private OnTouchFlingListener flingListener;
	
	public FlingGridView(Context context) {
		super(context);
	}
	
	public FlingGridView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
	
	public FlingGridView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}
	
	private boolean isFlingSupported() {
		if (Build.VERSION.SDK_INT < flingMinSdk) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			flinging = false;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (velocityTracker == null) {
				velocityTracker = VelocityTracker.obtain();
			}
			velocityTracker.addMovement(event);
			velocityTracker.computeCurrentVelocity(1000);
			float velocityX = velocityTracker.getXVelocity();
			// Velocity is in pixels per second; once any move exceeds 1000 px/s in either
			// direction, the gesture counts as a fling until the next down.
			if (Math.abs(velocityX) > 1000) {
				flinging = true;
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			float upX = event.getX();
			if (flinging) {
				// A fling also needs more than 100 px of net horizontal travel: down at 50 and up
				// at 200 gives 150, a right fling, while smaller travel fires nothing.
				if (upX - downX > 100) {
					if (flingListener != null) {
						flingListener.onFlingRight(this);
					}
				} else if (upX - downX < -100) {
					if (flingListener != null) {
						flingListener.onFlingLeft(this);
					}
				}
			}
			// The tracker goes back to the pool after each gesture.
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
		}
		return super.dispatchTouchEvent(event);
	}
	
	@Override
	public boolean isInTouchMode() {
		// While touchMode is false (no focus yet, or focus lost), the grid reports touch mode;
		// once focused or given a valid selection, it defers to the platform value.
		if (isFlingSupported() && getVisibility() == View.VISIBLE) {
			if (touchMode) {
				return super.isInTouchMode();
			} else {
				return true;
			}
		} else {
			return super.isInTouchMode();
		}
	}
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		if (isFlingSupported()) {
			if (!gainFocus) {
				touchMode = false;
			} else {
				touchMode = true;
			}
		}
	}

	public void setOnTouchFlingListener(OnTouchFlingListener flingListener) {
		this.flingListener = flingListener;
	}

	@Override
	public void setSelection(int position) {
		if (isFlingSupported() && position != INVALID_POSITION) {
    		touchMode = true;
    	}
    	super.setSelection(position);
	}
	
}
