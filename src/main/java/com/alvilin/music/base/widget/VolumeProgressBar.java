/*
 * A progress bar that draws its track at a fixed, screen-scaled thickness centered in the view:
 * horizontal bars cap the width, vertical ones the height, each taken from a dimension resource
 * scaled by ScreenAdapter.
 */
package com.alvilin.music.base.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.alvilin.music.R;

public class VolumeProgressBar extends ProgressBar {

	private boolean vertical;
	private int barWidth, barHeight;
	
	public VolumeProgressBar(Context context) {
		this(context, null);
	}

	public VolumeProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VolumeProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		vertical = false;
		initSize();
	}
	
	private void initSize() {
		barWidth = ScreenAdapter.scaleWidth(getContext().getResources().getDimensionPixelSize(R.dimen.volume_vertical_progress_width));
		barHeight = ScreenAdapter.scaleHeight(getContext().getResources().getDimensionPixelSize(R.dimen.vs_progressbar_height));
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		try {
			Rect rect = getProgressDrawable().getBounds();
			if (vertical == false) {
				// A view wider than barWidth gets a narrowed, centered track: a width of 300 with
				// barWidth 200 gives left 50 and right 250. Narrower views keep their bounds.
				if (getWidth() > barWidth) {
					rect.left = (getWidth() - barWidth) / 2;
					getProgressDrawable().setBounds(rect.left, rect.top,
							rect.left + barWidth, rect.bottom);
				}
			} else {
				if (getHeight() > barHeight) {
					rect.top = (getHeight() - barHeight) / 2;
					getProgressDrawable().setBounds(rect.left, rect.top,
							rect.right, rect.top + barHeight);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.onDraw(canvas);
	}

	/**
	 * Takes effect on the next draw; the default is horizontal.
	 */
	public void setOrientation(boolean isVertical) {
		vertical = isVertical;
	}

}
