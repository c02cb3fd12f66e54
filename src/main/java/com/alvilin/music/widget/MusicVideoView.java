/*
 * Plays a video URL into this SurfaceView through an AbsMediaPlayer, keeping the player calls off
 * the caller's thread. Public methods mostly queue message codes on playerHandler, which is built
 * on the looper of one HandlerThread shared by every instance. Player callbacks queue codes, with
 * the player in obj, on eventHandler. The final package-private methods hold the player work
 * itself: opening, starting, pausing, seeking, polling, resizing and handling callbacks. playState
 * gates player calls through isPlayable, and historyPosition keeps the furthest position reached
 * so that a reopen resumes there. A position poll every 1000 ms drives progress updates, stall
 * statistics, frame-rate checks and automatic reconnects when playback stops moving or ends too
 * early.
 */
package com.alvilin.music.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.alvilin.base.util.LogUtil;
import com.alvilin.base.util.StringUtil;
import com.alvilin.datacenter.statistic.OnStateChangeCallback;
import com.alvilin.mediacenter.FrameRateManager;
import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.module.proxy.AlvilinSettingProxy;
import com.alvilin.music.settings.SettingsHelper;

import java.util.HashMap;

/**
 * Registers itself for each player callback it implements and as the frame-rate manager's
 * callback, so player events reach the on* methods below.
 */
public class MusicVideoView extends SurfaceView implements FrameRateManager.OnFrameRateCallback,
        AbsMediaPlayer.OnBufferingUpdateListener, AbsMediaPlayer.OnCompletionListener, AbsMediaPlayer.OnErrorListener,
        AbsMediaPlayer.OnPreparedListener, AbsMediaPlayer.OnSeekCompleteListener,
        AbsMediaPlayer.OnVideoSizeChangedListener {
    
    private final static String TAG = "MusicVideoView";
    
    /**
     * MSG_SET_URL through MSG_SET_RATIO are the codes queued on playerHandler, and so they run on
     * the shared video thread.
     */
    static final int MSG_SET_URL = 0;
    
    static final int MSG_SET_START = 1;
    
    static final int MSG_SET_PAUSE = 2;
    
    static final int MSG_SEEK = 3;
    
    static final int MSG_COUNT_POSITION = 4;
    
    static final int MSG_STOP = 5;
    
    static final int MSG_SET_RATIO = 6;
    
    
    /**
     * Values held in playState; isPlayable treats PREPARED, STARTED, PAUSED and END as ready for
     * player calls when a player exists.
     */
    private static final int PLAY_STATUS_UNKNOWN = -1;
    
    private static final int PLAY_STATUS_IDLE = 0;
    
    private static final int PLAY_STATUS_INITED = 1;
    
    private static final int PLAY_STATUS_PREPARED = 2;
    
    private static final int PLAY_STATUS_STARTED = 3;
    
    private static final int PLAY_STATUS_PAUSED = 4;
    
    private static final int PLAY_STATUS_END = 5;
    
    /**
     * Codes from 16385 up are posted to eventHandler; MSG_BUFFER carries arg1 1 when the position
     * stalls or a reconnect begins, and 2 when it moves again or playback pauses.
     */
    static final int MSG_POSITION = 16385;
    
    static final int MSG_END = 16386;
    
    static final int MSG_ERROR = 16387;
    
    public static final int MSG_BUFFER = 16388;

    static final int MSG_PREPARE = 16389;

    static final int MSG_SIZE_CHANGE = 16391;

    static final int MSG_SET_SIZE = 16392;
    
    public static final int MSG_TIME_OUT = 16390;
    
    /**
     * One thread for all instances, so player actions from every view are serialized on it.
     */
    private static HandlerThread videoThread = new HandlerThread("VideoThread");
    
    
    static {
        // Started once at class load, so its looper exists before any constructor builds a
        // VideoActionHandler on it.
        videoThread.start();
    }
    
    
    /**
     * Decoder 1 has its own branches: an RGB_565 surface, a seek to historyPosition after prepare,
     * and the display set again after resizing. The frame-rate fallback switches to it.
     */
    int decoderType;
    
    String dataSource;
    
    private int playState;
    
    /**
     * Consecutive polls that saw an unchanged position; checkBlocked compares it with
     * mMaxBlockCount to reconnect and with mBufferingThreshold to show buffering.
     */
    private int mBlockCount;

    private int mMaxBlockCount;
    
    private int mBufferingThreshold;

    private int prepareTimeout;
    
    /**
     * Display mode read by applyRatio: 0 fills the parent, 1 uses the video's aspect, 2 its pixel
     * size, 3 is 4:3 and 4 is 16:9; any other value skips resizing.
     */
    private int mRatio;
    
    private int mScreenWidth;
    
    private int mScreenHeight;
    
    private int duration;
    
    /**
     * Counts moving polls after a stall report or a seek; the sixth ends the stall or the seek
     * window.
     */
    private int mStallCount;
    
    private int currentPosition;
    
    /**
     * Furthest position reached, or the last seek or resume target. It is passed to setDataSource
     * on every open and survives releasePlayer, so a reopen resumes from it.
     */
    private int historyPosition;
    
    /**
     * State before the last error, restored by setVisibility.
     */
    private int mLastState;
    
    /**
     * Time of the first moving poll after a stall, sent later with the continue event.
     */
    private long stallTimestamp;

    /**
     * Set once a pause or stuck_start event goes out for the current stall, so each stall is
     * reported once.
     */
    private boolean pauseReported;
    
    /**
     * Set by a seek and cleared after six moving polls or a pause; while it is set, a stall is
     * reported as pause rather than stuck_start.
     */
    private boolean mSeekFlag;
    
    boolean mHighResolution;

    private boolean mFullScreen;

    private MediaPlayer.OnCompletionListener mCompletionListener;

    private MediaPlayer.OnErrorListener mErrorListener;
    
    private MediaPlayer.OnPreparedListener preparedListener;
    
    private MediaPlayer.OnSeekCompleteListener mSeekCompleteListener;
    
    private FrameRateManager frameRateManager;

    private Handler playerHandler;

    private VideoEventHandler eventHandler;
    
    
    /**
     * When null, prepareMediaPlayer opens the player without a display.
     */
    SurfaceHolder surfaceHolder;
    
    AbsMediaPlayer mediaPlayer;
    
    private OnStateChangeCallback stateChangeCallback;
    
    private VideoStateListener stateCallback;
    
    OnSurfaceCreatedListener mSurfaceCreatedCallback;
    
    public MusicVideoView(Context context) {
        this(context, null);
    }
    
    public MusicVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /**
     * Order matters here: decoderType must be read before configureSurface and loadConfig use it,
     * and surfaceCallback must exist before configureSurface registers it. The literal timeout and
     * block values set above are then overwritten by loadConfig.
     */
    public MusicVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mHighResolution = false;
        this.mSeekFlag = false;
        this.dataSource = null;
        this.playState = PLAY_STATUS_IDLE;
        this.mLastState = PLAY_STATUS_IDLE;
        this.duration = 0;
        this.currentPosition = 0;
        this.historyPosition = 0;
        this.mBlockCount = 0;
        this.mStallCount = 0;
        this.decoderType = SettingsHelper.getDecoderSetting(this.getContext());
        this.prepareTimeout = 15000;
        this.mMaxBlockCount = 12;
        this.mBufferingThreshold = 3;
        this.preparedListener = null;
        this.mErrorListener = null;
        this.mCompletionListener = null;
        this.mSeekCompleteListener = null;
        this.mediaPlayer = null;
        this.surfaceHolder = null;
        this.eventHandler = new VideoEventHandler(this);
        this.mRatio = 0;
        this.mScreenWidth = 0;
        this.mScreenHeight = 0;
        this.mFullScreen = false;
        // Player actions run on the shared video thread, not on the thread that calls the public
        // methods.
        this.playerHandler = new VideoActionHandler(this, videoThread.getLooper());
        this.surfaceCallback = new VideoSurfaceCallback(this);
        this.configureSurface(context);
        this.loadConfig();
    }
    
    final void dispatchBufferingState(int state, int extra) {
        if (this.stateCallback != null) {
            this.stateCallback.onBufferingStateChanged(state, extra);
        }
    }
    
    /**
     * Removes any pending message with the same code first, so only the newest buffering or
     * position update is delivered; the delay is zero.
     */
    private void sendDelayedMessage(int what, int infoFlag, int extra) {
        this.eventHandler.removeMessages(what);
        Message mePos = this.eventHandler.obtainMessage(what, infoFlag, extra);
        this.eventHandler.sendMessageDelayed(mePos, 0L);
    }
    
    private SurfaceHolder.Callback surfaceCallback;
    
    private void configureSurface(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        // Screen size is read once at construction, and applyRatio reuses it for every mode.
        this.mScreenWidth = dm.widthPixels;
        this.mScreenHeight = dm.heightPixels;
        // A height from 672 to 719 is rounded up to 720; for example, 700 becomes 720.
        if (mScreenHeight >= 672 && dm.heightPixels < 720) {
            this.mScreenHeight = 720;
        }
        // High resolution needs at least 1920 by 1080 on API 14 or later.
        if (this.mScreenWidth >= 1920 && this.mScreenHeight >= 1080 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.mHighResolution = true;
        }
        // The surface format follows the decoder and must match the format passed to setDisplay in
        // prepareMediaPlayer: 2 (RGBX_8888) at high resolution with NEON, 1 (RGBA_8888) below it
        // with NEON, 4 (RGB_565) without NEON or for decoder 1.
        if (decoderType == 1) {
            this.getHolder().setFormat(PixelFormat.RGB_565);
        } else if (AbsMediaPlayer.isSupportSoftDecode()) {
            if (this.mHighResolution) {
                if (AbsMediaPlayer.hasNEON()) {
                    this.getHolder().setFormat(PixelFormat.RGBX_8888);
                } else {
                    this.getHolder().setFormat(PixelFormat.RGB_565);
                }
            } else if (AbsMediaPlayer.hasNEON()) {
                this.getHolder().setFormat(PixelFormat.RGBA_8888);
            } else {
                this.getHolder().setFormat(PixelFormat.RGB_565);
            }
        } else {
            this.getHolder().setFormat(PixelFormat.RGB_565);
        }
        // The format is fixed here from the decoder chosen at construction; a later setDecoderType
        // does not change it.
        this.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        this.getHolder().addCallback(this.surfaceCallback);
    }
    
    /**
     * Completions from a player that has since been replaced are ignored. An end more than 300000
     * into playback and more than 300000 before the duration counts as a dropped stream: at 400000
     * of 1000000, 600000 remain, so it reconnects; at 900000, only 100000 remain, so the state
     * becomes END and the listener runs.
     */
    final void handleCompletion(AbsMediaPlayer mp) {
        Log.v(TAG, "player completion");
        try {
            if (mp != null && mp.equals(this.mediaPlayer)) {
                if (this.currentPosition > 300000 && this.duration - this.currentPosition > 300000
                        && !StringUtil.isEmptyString(this.dataSource)) {
                    Log.v(TAG, "current position: " + this.currentPosition + ", duration: " + this.duration
                            + ", playback not finish reconnect again instead of exit");
                    LogUtil.t(TAG, "playback not completed, reconnect to: " + this.dataSource);
                    this.reconnect();
                } else {
                    Log.v(TAG, "end position: " + this.currentPosition + ", duration: " + this.duration);
                    this.setCurrState(PLAY_STATUS_END);
                    if (this.mCompletionListener != null) {
                        // The listeners use the framework MediaPlayer types, so they receive null
                        // in place of the player.
                        this.mCompletionListener.onCompletion(null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads the size from the player rather than from the arguments and fixes the surface buffer
     * to it. The display mode is reapplied 100 ms later on the video thread. A zero width or
     * height is ignored.
     */
    final void handleVideoSizeChanged(AbsMediaPlayer mp, int widthFlag, int extra) {
        try {
            if (mp != null && mp.equals(this.mediaPlayer)) {
                int width = mp.getVideoWidth();
                int height = mp.getVideoHeight();
                Log.v(TAG, "video size change: " + width + " x " + height);
                if (width > 0 && height > 0) {
                    this.getHolder().setFixedSize(width, height);
                    this.playerHandler.sendEmptyMessageDelayed(MSG_SET_RATIO, 100L);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sets INITED before creating the player, so isPlayable stays false until handlePrepared. If
     * getMediaPlayer returns null, the state stays INITED with no player.
     */
    private void openPlayer(String path) {
        this.setCurrState(PLAY_STATUS_INITED);
        try {
            this.mediaPlayer = AbsMediaPlayer.getMediaPlayer(this.decoderType);
            if (this.mediaPlayer != null) {
                this.prepareMediaPlayer(this.dataSource);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds the statistics map only when a callback is set: a fixed session_type of video_play,
     * plus the event name, the given time and the decoder.
     */
    private void reportState(String state, long timestamp) {
        if (this.stateChangeCallback != null) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("session_type", "video_play");
            params.put("event_type", state);
            params.put("time_stamp", timestamp);
            params.put("decoder", this.decoderType);
            this.stateChangeCallback.onStateChange(params);
        }
    }
    
    /**
     * A target of 0 becomes 10. The seek runs when the player is playable, or when a player exists
     * on a device where isWeboxDevice returns true, because && binds tighter than ||.
     * historyPosition is set either way, so the next open, and for decoder 1 handlePrepared, start
     * from it.
     */
    final void seekToPosition(int position) {
        if (position == 0) {
            position = 10;
        }
        if (this.isPlayable() || AbsMediaPlayer.isWeboxDevice() && this.mediaPlayer != null) {
            try {
                this.mediaPlayer.seekTo(position);
                Log.v(TAG, "mPlayer.seekTo : " + position);
                // Opens a seek window, so a stall that follows reports pause, and restarts the
                // moving-poll count.
                this.mSeekFlag = true;
                this.mStallCount = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.mBlockCount = 0;
        }
        this.historyPosition = position;
        Log.v(TAG, "in seek_(), set history offset to: " + this.historyPosition);
    }
    
    final void dispatchProgress(int position, int duration) {
        if (this.stateCallback != null) {
            this.stateCallback.onProgress(position, duration);
        }
    }
    
    /**
     * A player that is no longer current returns early, before any poll is scheduled. Otherwise
     * the poll counters reset, the duration is read, and the first poll follows in 1000 ms, or in
     * 3000 ms when decoder 1 seeks to historyPosition here. The state becomes PREPARED, not
     * STARTED, even though onPrepared has already started the player.
     */
    final void handlePrepared(AbsMediaPlayer mp) {
        Log.v(TAG, "player prepared");
        long delay = 1000L;
        try {
            if (!mp.equals(this.mediaPlayer)) {
                return;
            }
            this.setCurrState(PLAY_STATUS_PREPARED);
            this.currentPosition = 0;
            this.mBlockCount = 0;
            this.mSeekFlag = false;
            this.mStallCount = 0;
            this.duration = mp.getDuration();
            if (this.preparedListener != null) {
                this.preparedListener.onPrepared(null);
            }
            LogUtil.i(TAG, "prepared >>>>>> decorder : " + this.decoderType + "  historyposition : "
                    + this.historyPosition);
            if (this.decoderType == 1 && this.historyPosition > 0) {
                Log.v(TAG, "seek to history offset: " + this.historyPosition);
                mp.seekTo(this.historyPosition);
                delay = 3000L;
                this.mSeekFlag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.playerHandler.sendEmptyMessageDelayed(MSG_COUNT_POSITION, delay);
    }
    
    /**
     * Only errors from the current player count; a null player is ignored. The prior state goes to
     * mLastState and the state becomes UNKNOWN, which blocks player calls through isPlayable. Any
     * code other than -2001 to -2004 reaches the listener as -2001, so the listener only ever sees
     * those four.
     */
    final void handleError(AbsMediaPlayer mp,int what, int extra) {
        Log.v(TAG, "player error: " + what + " " + extra);
        try {
            if(mp != null && mp.equals(this.mediaPlayer)){
                this.mLastState = this.playState;
                this.setCurrState(PLAY_STATUS_UNKNOWN);
                if (-2001 != what && -2002 != what && -2003 != what && -2004 != what) {
                    what = -2001;
                }
                if (this.mErrorListener != null) {
                    this.mErrorListener.onError(null, what, extra);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Registers this view for every player callback before the source is set, passes
     * historyPosition as the start offset, attaches the surface when one exists, and then prepares
     * asynchronously.
     */
    private void prepareMediaPlayer(String url) {
        try {
            this.mediaPlayer.setOnPreparedListener(this);
            this.mediaPlayer.setOnErrorListener(this);
            this.mediaPlayer.setOnCompletionListener(this);
            this.mediaPlayer.setOnVideoSizeChangedListener(this);
            this.mediaPlayer.setOnBufferingUpdateListener(this);
            this.mediaPlayer.setOnSeekCompleteListener(this);
            this.mediaPlayer.setDataSource(url,this.historyPosition);
            if (this.surfaceHolder != null) {
                if (this.decoderType == 0) {
                    if (AbsMediaPlayer.hasNEON()) {
                        if (this.mHighResolution) {
                            this.mediaPlayer.setDisplay(this.surfaceHolder, 2);
                        } else {
                            this.mediaPlayer.setDisplay(this.surfaceHolder);
                        }
                    } else {
                        this.mediaPlayer.setDisplay(this.surfaceHolder, 4);
                    }
                } else {
                    this.mediaPlayer.setDisplay(this.surfaceHolder);
                }
            } else {
                Log.v(TAG, "surface holder is null, don't set display");
            }
            // Keeps the screen on for as long as this player is playing.
            this.mediaPlayer.setScreenOnWhilePlaying(true);
            this.mediaPlayer.prepareAsync();
            // Started after prepareAsync so the timeout covers the whole prepare; onPrepared and
            // onError cancel it.
            this.scheduleTimeout();
        } catch (Exception e) {
            e.printStackTrace();
            // Reported like a player error, on the UI thread.
            this.onError(this.mediaPlayer, -2001, 0);
        }
    }
    
    /**
     * Needs layout params already present, as when the view sits in a layout; the -1 values sent
     * by applyRatio are MATCH_PARENT.
     */
    final void setViewSize(int width, int height) {
        ViewGroup.LayoutParams lp = this.getLayoutParams();
        lp.width = width;
        lp.height = height;
        this.setLayoutParams(lp);
        this.invalidate();
    }
    
    /**
     * Called once per poll with the new position, while currentPosition still holds the previous
     * one. mBlockCount is compared before it is incremented: with the defaults 12 and 3, the 4th
     * unchanged poll in a row shows buffering and the 13th returns true to reconnect. Neither
     * happens within 90000 of the duration, nor while the duration is 0. A moved position clears
     * the count, hides buffering and posts the position and duration.
     */
    private boolean checkBlocked(int curPos) {
        if (this.currentPosition == curPos) {
            if (this.mBlockCount++ >= this.mMaxBlockCount && this.duration - this.currentPosition > 90000L) {
                return true;
            }
            if (this.mBlockCount > this.mBufferingThreshold && this.duration - this.currentPosition > 90000L) {
                this.sendDelayedMessage(MSG_BUFFER, 1, 0);
                Log.v(TAG, "show loading icon, mBlockCount: " + this.mBlockCount);
            }
        } else {
            this.mBlockCount = 0;
            this.sendDelayedMessage(MSG_BUFFER, 2, 0);
            this.sendDelayedMessage(MSG_POSITION, curPos, this.duration);
        }
        return false;
    }
    
    /**
     * Turns poll results into statistics events. The first unchanged poll reports once per stall:
     * stuck_start if playback had moved past 0 and no seek is pending, otherwise pause. After
     * that, the time of the first moving poll is kept, and the 6th moving poll reports continue
     * with that time. With no report pending, six moving polls simply end the seek window.
     */
    private void updateStallState(int pos) {
        if (this.currentPosition == pos) {
            this.mStallCount = 0;
            if (!this.pauseReported) {
                this.pauseReported = true;
                if (this.mSeekFlag) {
                    this.reportState("pause", AlvilinSettingProxy.getInstance().currentTimeMillis());
                } else if (pos > 0) {
                    this.reportState("stuck_start", AlvilinSettingProxy.getInstance().currentTimeMillis());
                } else {
                    this.reportState("pause", AlvilinSettingProxy.getInstance().currentTimeMillis());
                }
            }
        } else {
            if (this.pauseReported) {
                if (this.mStallCount == 0) {
                    this.stallTimestamp = AlvilinSettingProxy.getInstance().currentTimeMillis();
                }
                ++this.mStallCount;
                if (this.mStallCount > 5) {
                    if (this.mSeekFlag) {
                        this.mSeekFlag = false;
                    }
                    this.reportState("continue", this.stallTimestamp);
                    this.pauseReported = false;
                }
            } else if (this.mSeekFlag) {
                ++this.mStallCount;
                if (this.mStallCount > 5) {
                    this.mSeekFlag = false;
                }
            }
            // For http sources, each moving poll passes the position and the frame rate to
            // frameRateManager, which has this view registered as its callback.
            if (this.dataSource != null && this.dataSource.startsWith("http") && this.mediaPlayer != null) {
                int frameRate = this.mediaPlayer.getFrameRate();
                this.frameRateManager.checkFrameRate(pos, frameRate);
            }
        }
    }
    
    private int getCurrState() {
        return this.playState;
    }
    
    /**
     * Runs only while playable and reschedules itself every 1000 ms, unless it starts a reconnect,
     * which removes pending polls. historyPosition only grows here.
     */
    final void pollPosition() {
        try {
            if (this.isPlayable()) {
                int pos = this.mediaPlayer.getCurrentPosition();
                Log.v(TAG, "in getCurrentPosition_(), curPos: " + pos);
                if (this.duration <= 0) {
                    this.duration = this.mediaPlayer.getDuration();
                }
                if (pos > this.historyPosition) {
                    this.historyPosition = pos;
                }
                this.updateStallState(pos);
                if (this.checkBlocked(pos) && !StringUtil.isEmptyString(this.dataSource)) {
                    LogUtil.t(TAG, "buffering timeout, reconnect to: " + this.dataSource);
                    this.pauseReported = false;
                    this.reconnect();
                } else {
                    this.playerHandler.removeMessages(MSG_COUNT_POSITION);
                    this.playerHandler.sendEmptyMessageDelayed(MSG_COUNT_POSITION, 1000L);
                }
                // Assigned last, because updateStallState and checkBlocked compare against the
                // previous poll's position.
                this.currentPosition = pos;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Overrides the constructor defaults with values read through AbsMediaPlayer, falling back to
     * 15000 ms, 12 polls and 3 polls, then creates the frame-rate manager for the current decoder.
     */
    private void loadConfig() {
        this.prepareTimeout = AbsMediaPlayer.getPlayerTimeoutFromUmeng("livevideo_prepare_timeout", 15000);
        this.mMaxBlockCount = AbsMediaPlayer.getPlayerTimeoutFromUmeng("livevideo_block_count", 12);
        this.mBufferingThreshold = AbsMediaPlayer.getPlayerTimeoutFromUmeng("show_buffering_threshold", 3);
        Log.v(TAG, "prepare timeout: " + this.prepareTimeout + ", max block count: " + this.mMaxBlockCount);
        this.frameRateManager = new FrameRateManager(this.decoderType, true);
        this.frameRateManager.setOnFrameRatECallback(this);
    }
    
    /**
     * Works only from a playable state, and the state becomes STARTED even if start throws. It
     * also schedules a poll 1000 ms ahead, alongside the one that start() queues.
     */
    final void startPlaying() {
        if (this.isPlayable()) {
            try {
                Log.v(TAG, "exec start_");
                this.mediaPlayer.start();
                this.reportState("continue", AlvilinSettingProxy.getInstance().currentTimeMillis());
                this.playerHandler.sendEmptyMessageDelayed(MSG_COUNT_POSITION, 1000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.setCurrState(PLAY_STATUS_STARTED);
        }
    }
    
    /**
     * Acts only while the player is really playing: it reports pause, stops polling, hides
     * buffering and clears the counters, so a later resume starts fresh.
     */
    final void pausePlaying() {
        if (this.isPlayable()) {
            if (this.mediaPlayer.isPlaying()) {
                try {
                    Log.v(TAG, "exec pause_");
                    this.reportState("pause", AlvilinSettingProxy.getInstance().currentTimeMillis());
                    this.mBlockCount = 0;
                    this.mSeekFlag = false;
                    this.mStallCount = 0;
                    this.mediaPlayer.pause();
                    this.playerHandler.removeMessages(MSG_COUNT_POSITION);
                    this.sendDelayedMessage(MSG_BUFFER, 2, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.setCurrState(PLAY_STATUS_PAUSED);
            }
        }
    }
    
    /**
     * Detaches the surface before releasing the player. Duration and position reset, but
     * historyPosition is kept for the next open; the prepare timeout is cancelled and the state
     * returns to IDLE.
     */
    final void releasePlayer() {
        Log.v(TAG, "enter stopPlayback_()");
        try {
            if (this.mediaPlayer != null) {
                Log.v(TAG, "stop video play");
                this.mediaPlayer.setDisplay(null);
                this.mediaPlayer.release();
                this.mediaPlayer = null;
                Log.v(TAG, "finish release media player");
            } else {
                Log.v(TAG, "mPlayer is null, already stopped");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.duration = 0;
        this.currentPosition = 0;
        this.cancelTimeout();
        this.setCurrState(PLAY_STATUS_IDLE);
    }
    
    /**
     * Skipped when already IDLE or when a stop is queued, so a stream being stopped is not
     * reopened and a second trigger during a reconnect is dropped. Otherwise it saves the furthest
     * position, sets IDLE so that polls and player calls stop, shows buffering and queues
     * MSG_SET_URL, the same code setDataSource queues.
     */
    private void reconnect() {
        if (this.getCurrState() != PLAY_STATUS_IDLE && !this.playerHandler.hasMessages(MSG_STOP)) {
            Log.v(TAG, "reconnect video previous position: " + this.currentPosition + ", history offset: "
                    + this.historyPosition);
            if (this.currentPosition > this.historyPosition) {
                this.historyPosition = this.currentPosition;
            }
            this.setCurrState(PLAY_STATUS_IDLE);
            this.sendDelayedMessage(MSG_BUFFER, 1, 0);
            this.playerHandler.sendEmptyMessage(MSG_SET_URL);
            this.playerHandler.removeMessages(MSG_COUNT_POSITION);
        }
    }
    
    /**
     * Restarts the timer: any earlier MSG_TIME_OUT is removed before a new one is posted
     * prepareTimeout ms ahead.
     */
    private void scheduleTimeout() {
        this.cancelTimeout();
        this.eventHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, this.prepareTimeout);
    }
    
    private void cancelTimeout() {
        this.eventHandler.removeMessages(MSG_TIME_OUT);
    }
    
    /**
     * Returns false when the player became playable first; otherwise it raises error -2003 for the
     * current player and returns true.
     */
    final boolean onPrepareTimeout() {
        this.cancelTimeout();
        if (this.isPlayable()) {
            Log.v(TAG, "video already playing, receive timeout message, ignore!!!");
            return false;
        }
        this.handleError(this.mediaPlayer, -2003, 0);
        return true;
    }
    
    /**
     * Works out the view size for mRatio from the screen and video sizes and posts it as
     * MSG_SET_SIZE with width and height in arg1 and arg2.
     */
    final void applyRatio() {
        if (!this.isPlayable()) {
            return;
        }
        try {
            int width = this.mediaPlayer.getVideoWidth();
            int height = this.mediaPlayer.getVideoHeight();
            Log.d(TAG, "setRatio_() video width " + width + "  video height " + height);
            if (width > 0 && height > 0) {
                int showWidth = this.mScreenWidth;
                int showHeight = this.mScreenHeight;
                int cw = 0;
                int ch = 0;
                switch (this.mRatio) {
                    case 0: {
                        width = showWidth;
                        height = showHeight;
                        showHeight = this.mScreenHeight;
                        showWidth = this.mScreenWidth;
                        break;
                    }
                    case 1: {
                        showWidth = this.mScreenWidth;
                        showHeight = this.mScreenHeight;
                        cw = width;
                        ch = height;
                        break;
                    }
                    case 2: {
                        // keep the video's own size
                        break;
                    }
                    case 3: {
                        showHeight = this.mScreenHeight;
                        ch = 3;
                        showWidth = this.mScreenWidth;
                        cw = 4;
                        break;
                    }
                    case 4: {
                        showHeight = this.mScreenHeight;
                        ch = 9;
                        showWidth = this.mScreenWidth;
                        cw = 16;
                        break;
                    }
                    default: {
                        return;
                    }
                }
                // Fits the target aspect inside the screen: on 1920x1080 in mode 3, 1.78 > 1.33
                // gives 1080*4/3 = 1440 by 1080; on 1280x1024 in mode 4, 1.25 < 1.78 gives 1280 by
                // 1280*9/16 = 720.
                if (cw > 0 && ch > 0) {
                    double screenRatio = (double) showWidth / (double) showHeight;
                    double targetRatio = (double) cw / (double) ch;
                    if (screenRatio > targetRatio) {
                        width = showHeight * cw / ch;
                        height = showHeight;
                    } else {
                        width = showWidth;
                        height = showWidth * ch / cw;
                    }
                }
                Log.d(TAG, "setRatio_() :  " + width + " x " + height);
                // In mode 0, the computed size is only logged, and -1 is sent for both sides.
                if(this.mRatio == 0){
                    width = -1;
                    height = -1;
                }
                this.eventHandler.sendMessage(this.eventHandler.obtainMessage(MSG_SET_SIZE, width, height));
                // Decoder 1 has its display set again after each resize.
                if (this.decoderType == 1) {
                    this.mediaPlayer.setDisplay(this.surfaceHolder);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void setCurrState(int state) {
        this.playState = state;
    }
    
    /**
     * Always releases the current player before opening a new one from dataSource.
     */
    final void setVideoUri(String url) {
        try {
            Log.v(TAG, "exec setVideoUri_()");
            releasePlayer();
            this.openPlayer(url);
        } catch (Exception e) {
            e.printStackTrace();
            this.handleError(this.mediaPlayer, -2001, 0);
        }
    }
    
    /**
     * Only the newest pending seek is kept; the position travels in arg1.
     */
    public void scheduleSeek(int pos) {
        this.playerHandler.removeMessages(MSG_SEEK);
        this.playerHandler.obtainMessage(MSG_SEEK, pos, 0).sendToTarget();
    }
    
    public boolean isPlayable() {
        return this.mediaPlayer != null && this.playState != PLAY_STATUS_UNKNOWN && this.playState != PLAY_STATUS_IDLE
                && this.playState != PLAY_STATUS_INITED;
    }
    
    /**
     * Queues the start, and a poll 1000 ms later, on the video thread.
     */
    public void start() {
        this.playerHandler.sendEmptyMessage(MSG_SET_START);
        this.playerHandler.sendEmptyMessageDelayed(MSG_COUNT_POSITION, 1000L);
    }
    
    /**
     * Queued polls are removed first, so none of them reads the position or triggers a reconnect
     * while the pause waits.
     */
    public void pause() {
        this.playerHandler.removeMessages(MSG_COUNT_POSITION);
        this.playerHandler.sendEmptyMessage(MSG_SET_PAUSE);
    }
    
    public boolean isPlaying() {
        return this.getCurrState() == PLAY_STATUS_STARTED;
    }
    
    public boolean isPaused() {
        return this.getCurrState() == PLAY_STATUS_PAUSED;
    }
    
    /**
     * dataSource is cleared first, so the checks on it in handleCompletion and pollPosition no
     * longer reconnect. All pending work on both handlers is dropped before MSG_STOP is queued.
     */
    public void stopPlaybackAsync() {
        Log.v(TAG, "************* stop playback async");
        this.dataSource = null;
        this.playerHandler.removeCallbacksAndMessages(null);
        this.eventHandler.removeCallbacksAndMessages(null);
        this.playerHandler.sendEmptyMessage(MSG_STOP);
    }
    
    /**
     * Keeps only a pending stop: if one was queued, it is queued again after the clear; otherwise
     * nothing is left on either handler.
     */
    public void destroy() {
        Log.v(TAG, "onDestroy ---");
        if (this.playerHandler.hasMessages(MSG_STOP)) {
            this.playerHandler.removeCallbacksAndMessages(null);
            this.playerHandler.sendEmptyMessage(MSG_STOP);
        } else {
            this.playerHandler.removeCallbacksAndMessages(null);
        }
        this.eventHandler.removeCallbacksAndMessages(null);
    }
    
    public int getCurrentPosition() {
        return this.currentPosition;
    }
    
    public int getDecoderType() {
        return this.decoderType;
    }
    
    public int getDuration() {
        return this.duration;
    }
    
    public void onBufferingUpdate(AbsMediaPlayer aLiveMediaPlayer, int percent) {
        Log.i(TAG, "onBufferingUpdate >>>> percent >>>>>> " + percent);
    }
    
    public void onCompletion(AbsMediaPlayer mp) {
        Message mes = Message.obtain();
        mes.obj = mp;
        mes.what = MSG_END;
        this.eventHandler.sendMessage(mes);
    }
    
    /**
     * Cancels the prepare timeout so that a failed prepare is not reported a second time as -2003.
     */
    public boolean onError(AbsMediaPlayer mp, int type, int extra) {
        Log.v(TAG, "onError send MSG_ERROR, what: " + type + ", extra: " + extra);
        Message mes = Message.obtain();
        mes.obj = mp;
        mes.what = MSG_ERROR;
        mes.arg1 = type;
        mes.arg2 = extra;
        this.eventHandler.sendMessage(mes);
        this.cancelTimeout();
        return true;
    }
    
    /**
     * Starts the player right away in the callback, before the prepared message is handled, and
     * stops the prepare timeout.
     */
    public void onPrepared(AbsMediaPlayer mp) {
        mp.start();
        Message mes = Message.obtain();
        mes.obj = mp;
        mes.what = MSG_PREPARE;
        this.eventHandler.sendMessage(mes);
        this.cancelTimeout();
    }
    
    public void onSeekComplete(AbsMediaPlayer mp) {
        if (this.mSeekCompleteListener != null) {
            this.mSeekCompleteListener.onSeekComplete(null);
        }
    }
    
    /**
     * In full-screen mode, touch and trackball events are left unhandled by this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (this.mFullScreen) {
            return false;
        }
        return super.onTouchEvent(ev);
    }
    
    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        if (this.mFullScreen) {
            return false;
        }
        return super.onTrackballEvent(ev);
    }
    
    /**
     * Falls back to decoder 1. The URL is saved before stopPlaybackAsync clears dataSource, then
     * reopened through setDataSource.
     */
    public void onVideoFrameRateTooLow() {
        Log.i(TAG, "onVideoFrameRateTooLow switch to hard decoder #############");
        String path = this.dataSource;
        this.setDecoderType(1);
        this.stopPlaybackAsync();
        this.setDataSource(path);
    }
    
    public void onVideoSizeChangedListener(AbsMediaPlayer mp, int width, int height) {
        Message mes = Message.obtain();
        mes.obj = mp;
        mes.what = MSG_SIZE_CHANGE;
        mes.arg1 = width;
        mes.arg2 = height;
        this.eventHandler.sendMessage(mes);
    }
    
    /**
     * Empty URLs are ignored. Each call drops all pending work, including a prepare timeout, and
     * queues MSG_SET_URL 500 ms later, so when several calls fall within that window, only the
     * last URL opens.
     */
    public void setDataSource(String url) {
        if (StringUtil.isEmptyString(url)) {
            return;
        }
        this.dataSource = url;
        this.playerHandler.removeCallbacksAndMessages(null);
        this.eventHandler.removeCallbacksAndMessages(null);
        this.playerHandler.sendEmptyMessageDelayed(MSG_SET_URL, 500L);
    }

    /**
     * Takes effect on the next open; frameRateManager is told as well.
     */
    public void setDecoderType(int decoderType) {
        this.decoderType = decoderType;
        Log.v(TAG, "***************** setDecoderType: " + decoderType);
        this.frameRateManager.setDecoder(decoderType);
    }
    
    /**
     * Resume offset for the next open; pollPosition and seeks change it later.
     */
    public void setHistoryPlayPosition(int position) {
        this.historyPosition = position;
        Log.v(TAG, "in setHistoryOffset(), set history offset to: " + this.historyPosition);
    }
    
    public void setIsFullScreen(boolean fullscreen) {
        this.mFullScreen = fullscreen;
    }
    
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        this.mCompletionListener = listener;
    }
    
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        this.mErrorListener = listener;
    }
    
    public void setOnPositionChangeCallback(VideoStateListener callback) {
        this.stateCallback = callback;
    }
    
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        this.preparedListener = listener;
    }
    
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        this.mSeekCompleteListener = listener;
    }
    
    public void setOnStateChangeCallback(OnStateChangeCallback callback) {
        this.stateChangeCallback = callback;
    }
    
    public void setOnSurfaceCreatedCallback(OnSurfaceCreatedListener callback) {
        this.mSurfaceCreatedCallback = callback;
    }
    
    /**
     * Replaces any queued ratio update and applies the new mode on the video thread as soon as it
     * can.
     */
    public void setRatio(int ratio) {
        this.mRatio = ratio;
        this.playerHandler.removeMessages(MSG_SET_RATIO);
        this.playerHandler.sendEmptyMessageDelayed(MSG_SET_RATIO, 0L);
    }
    
    /**
     * Any visibility change after an error restores the state saved by handleError, which lets
     * isPlayable pass again.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (this.playState == PLAY_STATUS_UNKNOWN) {
            this.setCurrState(this.mLastState);
        }
    }
}
