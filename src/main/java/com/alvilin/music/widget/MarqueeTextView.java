/*
 * Draws its text as a horizontally scrolling loop, two copies one after the other, once the text
 * is wider than the space between paddings. measureScroll captures text width, view size, paddings
 * and baseline into the offsets used by onDraw, and checkNeedScroll then starts scrolling, which
 * forces left gravity and starts a MarqueeThread if none runs. advanceScroll moves the offset one
 * pixel per call and, past scrollEnd, stops and posts message 1 to the MarqueeHandler after 500
 * ms. onDraw paints the scrolled text only while scrolling and focused or selected. Selection,
 * attach and window focus changes schedule, pause or resume the scroll.
 */
package com.alvilin.music.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class MarqueeTextView extends ScaleTextView2 {

    public static final String TAG = MarqueeTextView.class.getSimpleName();

    float scrollOffset;
    float paddingLeft;
    float startOffset;
    private float scrollEnd;
    private float clipRight;

    private float baseline = 0;

    private float textWidth = 0;
    private float gapWidth = 0;

    private float viewWidth = 0; // view宽度
    private float viewHeight = 0;// view高度

    private float paddingRight = 0;

    private float loopOffset = 0;

    private float highlightStart = 0;
    private float highlightEnd = 0;
    private int highlightColor;
    private int savedGravity = -1;

    private int highlightStartIndex = -1;
    private int highlightEndIndex = -1;

    private boolean scrolling = false;
    boolean hasDrawn = false;
    boolean waitingRestart = false;
    private boolean readyToScroll = false;

    private boolean refreshRoot = false;

    private boolean resumeScroll = false;

    boolean threadRunning = false;

    private Paint textPaint = null;
    private Paint highlightPaint = null;

    private CharSequence text = "";

    private Handler handler = new MarqueeHandler(this);

    public MarqueeTextView(Context context) {
        super(context);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Reads the view size, so it needs a laid-out view. Example: 10 characters measuring 200 px
     * give gapWidth 40; with viewWidth 300 and paddingLeft 10, startOffset is 500, scrollOffset
     * 490 and scrollEnd 730. onDraw then puts the text at 500 - 490 = 10, the left padding, and at
     * scrollEnd the following copy sits at 500 - 730 + 240 = 10, where the first began.
     */
    final void measureScroll() {
        waitingRestart = false;
        textPaint = getPaint();
        text = getText();
        textWidth = textPaint.measureText(text.toString());
        // 间隔=(textWidth/text.length)*2,相当于两个字符的距离
        gapWidth = (textWidth / text.length()) * 2;
        viewWidth = getWidth();
        viewHeight = getHeight();
        paddingLeft = getCompoundPaddingLeft();
        paddingRight = getCompoundPaddingRight();
        startOffset = viewWidth + textWidth;
        loopOffset = viewWidth + textWidth * 2;
        scrollOffset = startOffset - paddingLeft;
        baseline = getBaseline();
        scrollEnd = loopOffset + gapWidth - paddingLeft;
        clipRight = viewWidth - paddingRight;

        measureHighlight();
    }

    /** 画文本，有高亮区域时分段绘制 */
    private void drawSegments(Canvas canvas, float start, float baseline1) {
        if (highlightStartIndex == -1 || highlightEndIndex == -1 || highlightPaint == null) {
            canvas.drawText(text, 0, text.length(), start, baseline1, textPaint);
            return;
        }
        // highlightStart and highlightEnd are pixel offsets computed in measureHighlight, so each
        // segment lines up with the unsplit text.
        canvas.drawText(text, 0, highlightStartIndex, start, baseline1, textPaint);
        canvas.drawText(text, highlightStartIndex, highlightEndIndex, start + highlightStart, baseline1, highlightPaint);
        canvas.drawText(text, highlightEndIndex, text.length(), start + highlightEnd, baseline1, textPaint);
    }

    private void measureHighlight() {
        if (highlightStartIndex == -1 || highlightEndIndex == -1) {
            return;
        }
        // The copied paint differs only in colour, so the highlighted segment keeps the same font
        // and size; highlightEnd is its start plus the span's width.
        highlightPaint = new Paint(textPaint);
        highlightPaint.setColor(highlightColor);
        highlightStart = textPaint.measureText(text, 0, highlightStartIndex);
        highlightEnd = highlightStart + highlightPaint.measureText(text, highlightStartIndex, highlightEndIndex);
    }

    private void pauseScroll() {
        // Cancels any message 2 posted by scheduleScrollStart.
        handler.removeMessages(2);
        // Remembers whether scrolling was on, so that attach or window focus can restore it. A
        // second pause, such as a detach after focus loss, keeps what the first one remembered.
        resumeScroll = resumeScroll || scrolling;
        scrolling = false;
    }

    /**
     * Puts back the scrolling state remembered by pauseScroll and clears that memory; a new
     * MarqueeThread starts only when threadRunning is false.
     */
    private void resumeScrollIfNeeded() {
        scrolling = resumeScroll;
        if (resumeScroll) {
            resumeScroll = false;
            if (!threadRunning) {//防止生成多个线程
                new MarqueeThread(this).start();
            }
        }
    }

    /**
     * 200 px of text in a 300 px view with 10 px paddings fits within 280, so nothing starts.
     */
    final void checkNeedScroll() {
        if (textWidth > viewWidth - paddingLeft - paddingRight) {
            startScroll();
        }
    }

    /**
     * Each start resets the offset so the text begins at the left padding. savedGravity -1 means
     * the gravity has not yet been replaced, so repeated starts keep the first saved value for
     * stopScroll to restore.
     */
    private void startScroll() {
        scrolling = true;
        scrollOffset = startOffset - paddingLeft;
        waitingRestart = false;
        if (savedGravity == -1) {
            savedGravity = getGravity();
            setGravity(Gravity.LEFT);
        }
        if (!threadRunning) {
            new MarqueeThread(this).start();
        }
        setHorizontalFadingEdgeEnabled(true);
        invalidate();
    }

    /**
     * Restores the saved gravity but leaves scrollOffset as it is; startScroll resets it.
     */
    private void stopScroll() {
        scrolling = false;
        if (savedGravity != -1) {
            setGravity(savedGravity);
            savedGravity = -1;
        }
        invalidate();
    }

    final void advanceScroll() {
        if (!waitingRestart) {
            scrollOffset += 1.0F;
            // Past scrollEnd the offset steps back one pixel. waitingRestart then stops further
            // advancing until startScroll or measureScroll clears it.
            if (scrollOffset > scrollEnd) {
                waitingRestart = true;
                scrollOffset -= 1.0F;
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, 500);
            } else if (scrollOffset > scrollEnd - 2.0F && isHorizontalFadingEdgeEnabled()) {
                setHorizontalFadingEdgeEnabled(false);
            }
        }
    }

    final boolean shouldScroll() {
        if (!scrolling) {
            return false;
        }
        return isFocused() || isSelected();
    }

    /**
     * Clearing readyToScroll makes the next onDraw a plain draw, and any pending message 2 is
     * replaced by one 300 ms out.
     */
    private void scheduleScrollStart() {
        if (handler != null) {
            readyToScroll = false;
            handler.removeMessages(2);
            handler.sendEmptyMessageDelayed(2, 300);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        resumeScrollIfNeeded();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        pauseScroll();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The first frame after scheduling, and any frame without scrolling, uses the normal
        // drawing and arms readyToScroll for the next.
        if (!shouldScroll() || !readyToScroll) {
            super.onDraw(canvas);
            readyToScroll = true;
            return;
        }
        // left falls by one pixel per advanceScroll step, moving the text leftward.
        float left = startOffset - scrollOffset;
        // 画剪切区
        canvas.clipRect(paddingLeft, 0.0F, clipRight, viewHeight);
        // 画文本
        drawSegments(canvas, left, baseline);
        // 画间隔
        float gap = left + textWidth + gapWidth;
        drawSegments(canvas, gap, baseline);
        hasDrawn = true;
        // refreshRoot also repaints the root view on every scrolled frame.
        if (refreshRoot) {
            View rootView = getRootView();
            if (rootView != null) {
                rootView.invalidate();
            }
        }
        // Invalidating here keeps frames coming for as long as scrolling lasts.
        invalidate();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        highlightColor = Color.WHITE;
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) {
            resumeScrollIfNeeded();
            return;
        }
        pauseScroll();
    }

    public void setIsRefreshRootView(boolean refresh) {
        refreshRoot = refresh;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (selected) {
            scheduleScrollStart();
            return;
        }
        // Losing selection cancels a pending start and stops at once.
        handler.removeMessages(2);
        stopScroll();
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        // Any new text drops the highlight, so measureHighlight skips it on the next measure.
        highlightStartIndex = -1;
        highlightEndIndex = -1;
        highlightPaint = null;
    }

    @Override
    public void setTextSize(float size) {
        float originSize = getTextSize();
        super.setTextSize(size);
        // Reschedules the start only when the size actually changes. Both sizes are in pixels.
        if (originSize != getTextSize()) {
            scheduleScrollStart();
        }
    }
}
