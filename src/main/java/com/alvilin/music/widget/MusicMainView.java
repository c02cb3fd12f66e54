/*
 * Drives a music video screen that switches between a small embedded video next to a category grid
 * and a full-screen player with overlay controls. Playback calls go to the video view, whose
 * progress callbacks feed updateProgress to move both the thin progress bar and the bottom seek
 * bar; the seeking flag holds those updates off while a seek is pending. Seek, state and hide
 * requests are queued as delayed messages on uiHandler, and each helper removes any pending
 * message of the same code so that only the latest request runs. Key and tap handling change with
 * the fullScreen flag. findViews must run on inflate before most other methods, because it stores
 * the video layout's starting size and margins that exitFullScreen restores.
 */
package com.alvilin.music.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvilin.base.util.DateTimeUtil;
import com.alvilin.common.image.SimpleImageLoader;
import com.alvilin.datacenter.statistic.OnStateChangeCallback;
import com.alvilin.music.R;
import com.alvilin.music.base.widget.ImageBlurView;
import com.alvilin.music.base.widget.ScaledRelativeLayout;
import com.alvilin.music.base.widget.ScreenAdapter;
import com.alvilin.music.base.widget.VolumeViewVertical;
import com.alvilin.music.model.Song;
import com.alvilin.music.model.SongGroup;
import com.alvilin.music.model.SongPlaylist;
import com.alvilin.music.settings.SettingsHelper;

public class MusicMainView extends ScaledRelativeLayout
                           implements VideoStateListener,
                                      SeekBar.OnSeekBarChangeListener,
                                      View.OnClickListener, View.OnKeyListener {
    
    /**
     * Message codes queued on uiHandler. Each posting helper removes pending messages of its own
     * code before it sends, so at most one of each is waiting.
     */
    static final int MSG_DELAY_HIDE = 1;
    static final int MSG_POST_STATE_CHANGE = 12292;
    static final int MSG_POST_SEEK_COMPLETE = 12293;
    static final int MSG_POST_BACKGROUND = 12294;  
    static final int MSG_SEEK_TO = 3;

    ImageView pausePlayIcon;
    ImageView favIcon;
    View nextIcon;
    TextView mvTitleView;
    TextView singerNameView;
    CenterView centerView;
    ImageBlurView blurBackground;

    View videoLayout;
    private MusicVideoView videoView;
    private MusicBufferingView bufferingView;
    private View controlLayout;
    private MusicTopView topView;
    private MusicBottomView bottomView;
    private MusicLoadView loadView;
    private MusicGridView gridView;
    private TextView titleView;
    private VolumeViewVertical volumeView;
    private ProgressBar progressBar;
    private View shadowView;
    private View topLineView;
    /**
     * Created during field initialisation, so it exists from construction until release() drops
     * it.
     */
    private MusicMainHandler uiHandler = new MusicMainHandler(this);
    /**
     * Total length in milliseconds, copied from the latest progress callback through
     * updateProgress. The seek arithmetic uses this value rather than asking the player.
     */
    private int duration;
    private boolean fullScreen = false;
    /**
     * True from the start of a seek until setIsSeeking(false) or setDataSource clears it. While it
     * is true, onProgress leaves both bars alone.
     */
    private boolean seeking = false;
    /**
     * Read from resources during field initialisation, then scaled for the screen in the
     * constructor.
     */
    private int gridSpacing = getResources().getDimensionPixelSize(R.dimen.dip_12);    
    /**
     * Set in onFinishInflate. Only when it is true do the volume keys reach volumeView in full
     * screen.
     */
    private boolean volumeTipNeeded = false;
    private OnPlayOrPauseListener playPauseCallback;      
    
    SimpleImageLoader imageLoader;    
    /**
     * Captured in findViews from the video layout's own params and restored by exitFullScreen.
     * Fixed pixel sizes are needed: match_parent and wrap_content are negative constants, so with
     * them enterFullScreen and exitFullScreen both do nothing.
     */
    private int savedWidth;
    private int savedHeight;
    private int savedLeftMargin;
    private int savedRightMargin;
    private int savedTopMargin;
    private int savedBottomMargin;
    public MusicMainView(Context context) {
        this(context, null);
    }

    public MusicMainView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MusicMainView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The field initialiser has already read the raw dimension, so scaling here happens once
        // per instance.
        gridSpacing = ScreenAdapter.scaleHeight(gridSpacing);
        imageLoader = new SimpleImageLoader();
    }

    // Lets the handler update the center overlay for a new play state.
    static void applySeekState(MusicMainView view, PlayControlState state) {
        view.updateSeekState(state);
    }

    /**
     * Removes any pending seek-complete message as well as the state change. A new state therefore
     * cancels an earlier hide, and the 50 ms delay collapses bursts of key presses into one
     * overlay update.
     */
    private void postStateChange(PlayControlState state) {
        uiHandler.removeMessages(MusicMainView.MSG_POST_SEEK_COMPLETE);
        uiHandler.removeMessages(MusicMainView.MSG_POST_STATE_CHANGE);
        Message msg = uiHandler.obtainMessage(MusicMainView.MSG_POST_STATE_CHANGE);
        msg.obj = state;
        uiHandler.sendMessageDelayed(msg, 50);
        // Only seek states get a hide 2 s later. For example, three right presses 0.5 s apart
        // leave one seek-complete message, due 2 s after the last press.
        if (state == PlayControlState.SEEK_BACK || state == PlayControlState.SEEK_FORWARD) {
            scheduleHideSeek(2000);
        }
    }

    /**
     * Prefers the state's own label. When that is empty it falls back to the time under the seek
     * bar thumb. If both are empty, the position text that updateSeekState cleared stays blank.
     */
    private void showSeekHint(PlayControlState state, int resId) {
        String format = state.getLabel();
        if (TextUtils.isEmpty(format)) {
            format = getCurrentPositionAfterFormat();
        }
        if (!TextUtils.isEmpty(format)) {
            String progressText = getResources().getString(resId, format);
            centerView.setSeekPosition(progressText);
        }
    }

    /**
     * Clearing the seek text first means a non-seek state such as pausing never shows a position
     * left over from an earlier seek.
     */
    private void updateSeekState(PlayControlState state) {
        if (centerView == null || state == null) return;
        centerView.setSeekPosition("");
        centerView.showPlayState(state);
        switch (state) {
        case SEEK_BACK:
            showSeekHint(state, R.string.seek_back_to_pos);
            break;
        case SEEK_FORWARD:
            showSeekHint(state, R.string.seek_forward_to_pos);
            break;
        }
    }

    /**
     * An empty url is ignored. A pending background message is replaced, so only the most recent
     * url is delivered.
     */
    private void postBackground(String url) {
        try {
            if (!TextUtils.isEmpty(url)) {
                uiHandler.removeMessages(MSG_POST_BACKGROUND);
                Message msg = uiHandler.obtainMessage(MSG_POST_BACKGROUND, url);            
                uiHandler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any pending seek-complete message, so the delay runs from the latest call.
     */
    private void scheduleHideSeek(int delay) {
        uiHandler.removeMessages(MusicMainView.MSG_POST_SEEK_COMPLETE);
        Message msg = uiHandler.obtainMessage(MusicMainView.MSG_POST_SEEK_COMPLETE);
        uiHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Uses the seek bar thumb rather than the player, so the shown time follows a drag before the
     * player moves. For example, duration 240000 ms with progress 500 of max 1000 gives 120 s. The
     * long cast matters: 3600000 ms times a max of 1000 would overflow an int.
     */
    private String getCurrentPositionAfterFormat() {
        String format = "";
        if (bottomView != null && bottomView.getSeekbarMax() != 0) {
            int position = (int) ((long) duration * bottomView.getProgress() / bottomView.getSeekbarMax()) / 1000;
            format = DateTimeUtil.getTimeFormatString(position); 
        }
        return format;
    }

    /**
     * Wires the children to this view. Key events on the video layout come to onKey, the video
     * reports progress to onProgress, and seek bar changes come to onProgressChanged.
     */
    private void findViews() {
        titleView = (TextView) findViewById(R.id.title);

        videoLayout = findViewById(R.id.video_layout);
        videoLayout.setOnKeyListener(this);
        videoLayout.setFocusable(false);
        videoView = (MusicVideoView) findViewById(R.id.music_videoview);
        videoView.setFocusable(false);
        videoView.setOnPositionChangeCallback(this);
        progressBar = (ProgressBar) findViewById(R.id.music_processbar);
        loadView = (MusicLoadView) findViewById(R.id.music_load_layout);
        bufferingView = (MusicBufferingView) findViewById(R.id.buffering_view);
        mvTitleView = (TextView) findViewById(R.id.mv_title);
        singerNameView = (TextView) findViewById(R.id.singer_name);
        blurBackground = (ImageBlurView) findViewById(R.id.music_bg);
        blurBackground.setImageDrawable(getResources().getDrawable(R.drawable.music_defult_bg));
        controlLayout = findViewById(R.id.control_layout);

        gridView = (MusicGridView) findViewById(R.id.music_categories);
        gridView.setHorizontalSpacing(gridSpacing);
        gridView.setVerticalSpacing(gridSpacing);
        pausePlayIcon = (ImageView) findViewById(R.id.pause_play_icon);
        pausePlayIcon.setFocusable(false);
        favIcon = (ImageView) findViewById(R.id.fav_icon);
        favIcon.setFocusable(false);
        nextIcon = findViewById(R.id.next_icon);
        nextIcon.setFocusable(false);
        topView = (MusicTopView) findViewById(R.id.music_top);
        bottomView = (MusicBottomView) findViewById(R.id.music_bottom);
        bottomView.setOnSeekBarChangeListener(this);

        centerView = (CenterView) findViewById(R.id.overlay_center);
        centerView.setListener(this);
        
        shadowView = findViewById(R.id.shadow_view);
        topLineView = findViewById(R.id.top_line);
        volumeView = (VolumeViewVertical) findViewById(R.id.volume_view);
        
        // Records the layout's size and margins before any full-screen change, because
        // enterFullScreen overwrites these same params in place.
        ViewGroup.LayoutParams params = videoLayout.getLayoutParams();
        if (params != null) {
            savedWidth = params.width;
            savedHeight = params.height;
            if(params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
                savedLeftMargin = marginParams.leftMargin;
                savedRightMargin = marginParams.rightMargin;
                savedBottomMargin = marginParams.bottomMargin;
                savedTopMargin = marginParams.topMargin;
            }
        }
    }

    /**
     * Posting defers the runnable until the current UI work ends, so it runs after the new adapter
     * has been set.
     */
    private void postLayoutUpdate() {
        post(new FocusRefreshRunnable(this));
    }
    
    private boolean isPlayingOrPaused() {
        return isPlaying() || isPaused();
    }
    
    /**
     * Queues the seek-complete message after 50 ms and hides the overlay controls once playback
     * resumes.
     */
    private void hideControlsAfterPlay() {
        scheduleHideSeek(50);
        if (bottomView.isShown()) {
            showControls(false);
        }
    }   
    
    /**
     * showControls(true) queues an auto-hide. Removing MSG_DELAY_HIDE afterwards keeps the
     * controls on screen for as long as playback stays paused.
     */
    private void onFullScreenPause() {
        if (fullScreen) {
            postStateChange(PlayControlState.PAUSING);
            if (!bottomView.isShown()) {
                showControls(true);
            }
            uiHandler.removeMessages(MSG_DELAY_HIDE);
        }
    }      
    
    private void hideVolumeView() {
        if (volumeView.getVisibility() == View.VISIBLE) {
            volumeView.setVisibility(View.INVISIBLE);
        }
    }    
    
    /**
     * Restarts the 5 s countdown. Each call pushes the hide back, so the controls stay up while
     * the user keeps dragging.
     */
    private void resetHideTimer() {
        uiHandler.removeMessages(MSG_DELAY_HIDE);
        uiHandler.sendEmptyMessageDelayed(MSG_DELAY_HIDE, 5000);
    }

    
    public int getItemPosition(String name) {
        return gridView.getItemPosition(name);
    }
    
    /**
     * Hides the surrounding chrome and stretches the video layout to fill its parent, with all
     * margins set to zero. If playback is already paused, the pausing state is posted again so the
     * overlay shows it in full screen.
     */
    public void enterFullScreen() {
        if (savedWidth > 0 && savedHeight > 0) {
            videoLayout.setFocusable(false);
            titleView.setVisibility(View.GONE);
            mvTitleView.setVisibility(View.GONE);
            singerNameView.setVisibility(View.GONE);
            controlLayout.setVisibility(View.GONE);
            gridView.setVisibility(View.GONE); 
            ViewGroup.LayoutParams params = videoLayout.getLayoutParams();
            if (params != null) {
                if(params instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
                    marginParams.leftMargin = 0;
                    marginParams.rightMargin = 0;
                    marginParams.bottomMargin = 0;
                    marginParams.topMargin = 0;
                }                    
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                videoLayout.setLayoutParams(params);
                loadView.setFullSizeLayout();
                bufferingView.useFullSize();
                progressBar.setVisibility(View.GONE);   
                shadowView.setVisibility(View.GONE);
                topLineView.setVisibility(View.GONE);
                blurBackground.setVisibility(View.GONE);
                videoView.setRatio(1);
                if (isPaused()) {
                    postStateChange(PlayControlState.PAUSING);
                }
            }
            // Set even when params were null, so the flag and the video view's mode can differ
            // from the actual layout in that case.
            fullScreen = true;
            videoView.setIsFullScreen(fullScreen);
        }           
    }
    
    /**
     * The comparison runs before the grid changes: selecting the item that is already checked
     * opens full screen, and any other item is only checked.
     */
    public void selectPosition(int position) {
        if (getCheckedPosition() == position) {
            enterFullScreen();
        }
        gridView.setCheckedPosition(position);
    }

    /**
     * Maps milliseconds onto the bar's range. For example, max 1000, position 60000 and duration
     * 240000 give 250. A position of zero or below, or past the duration, shows 0. The guard also
     * prevents division by zero, since a positive position no greater than the duration implies
     * the duration is positive.
     */
    public void updateProgress(int position, int duration) {
        this.duration = duration;
        final int total = progressBar.getMax();
        int progress = 0;
        if (position > 0 && position <= duration) {
            progress = (int) ((long) total * position / duration);
        }
        progressBar.setProgress(progress);
        bottomView.updateProgress(position, duration);
   }

    /**
     * Has no effect outside full screen. Showing the controls queues an auto-hide after 5 s, and
     * hiding them cancels any pending one.
     */
    public void showControls(boolean visible) {
        if (fullScreen) {
            uiHandler.removeMessages(MSG_DELAY_HIDE);            
            if (visible) {
                bottomView.setVisibility(View.VISIBLE);
                topView.setVisibility(VISIBLE);
                uiHandler.sendEmptyMessageDelayed(MSG_DELAY_HIDE, 5000);
            } else {
                bottomView.setVisibility(View.GONE);
                topView.setVisibility(View.GONE);
            } 
        }
    }    

    /**
     * Volume changes are only shown in full screen, where the volume overlay lives.
     */
    public void adjustVolume(boolean isUp, boolean mute) {
        if (volumeView != null && isFullScreen()) {
            volumeView.updateVolume(isUp, mute);
        }
    }

    public SongPlaylist getMusicAt(int position) {
        return gridView.getItem(position);
    }
    

    /**
     * Reverses enterFullScreen using the sizes saved in findViews, then brings back the grid,
     * titles and background.
     */
    public void exitFullScreen() {
        if (savedWidth > 0 && savedHeight > 0) {
            videoLayout.setFocusable(true);
            // re-apply the default layout parameters settings
            ViewGroup.LayoutParams params = videoLayout.getLayoutParams();
            if (params != null) {
                params.width = savedWidth;
                params.height = savedHeight;
                if(params instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
                    marginParams.leftMargin = savedLeftMargin;
                    marginParams.rightMargin = savedRightMargin;
                    marginParams.bottomMargin = savedBottomMargin;
                    marginParams.topMargin = savedTopMargin;
                }
                videoLayout.setLayoutParams(params);
                loadView.setNormalSizeLayout();
                bufferingView.useNormalSize();
            }        
            videoView.setRatio(0);
            centerView.stopLoadUpdates();
            centerView.setVisibility(View.GONE);
            // Must run while fullScreen is still true, because showControls ignores calls outside
            // full screen.
            showControls(false);
            titleView.setVisibility(View.VISIBLE);
            mvTitleView.setVisibility(View.VISIBLE);
            singerNameView.setVisibility(View.VISIBLE);
            controlLayout.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            shadowView.setVisibility(View.VISIBLE);
            topLineView.setVisibility(View.VISIBLE);
            blurBackground.setVisibility(View.VISIBLE);
            fullScreen = false;
            videoView.setIsFullScreen(fullScreen);
            
            hideVolumeView();
        }    
    }    

    @Override
    public void onProgress(int position, int duration) {
        // current position and duration of the playing video
        if (!seeking) {
            // Skipped during a seek so that player callbacks with the old position do not pull the
            // thumb back.
            updateProgress(position, duration);
        }
    }

    /**
     * Jumps by up to 15 s, clamped so that it stays within 0 to the duration. It returns false
     * when the seek bar or duration is not ready, or when the position is already at the end
     * (forward) or at 0 (back).
     */
    public boolean seekRelative(boolean isSeekForward) {
        long duration = this.duration;
        long position =  getCurrentPosition();
        boolean seekDone = false;

        if ((bottomView.getSeekbarMax() > 0) && (duration > 0)) {
            long delta = 0;
            final long step = 15 * 1000;

            hideVolumeView();
            
            if (isSeekForward && duration > position) {
                // For example, duration 200000 and position 190000 give delta 10000. seekTo then
                // clamps the target of 200000 back to 190000.
                delta = Math.min(step, duration - position);
            } else if (!isSeekForward && position > 0) {
                // For example, at position 5000 a backward seek gives delta -5000, which lands on
                // 0.
                delta = -Math.min(step, position);
            }

            if (delta != 0) {
                seekTo((int)(delta + position));
                if (isSeekForward) {
                    postStateChange(PlayControlState.SEEK_FORWARD);
                } else {
                    postStateChange(PlayControlState.SEEK_BACK);
                }
                seekDone = true;
            }
        }
        return seekDone;
    }
    
    /**
     * Updates the icon and tells the listener, if any, that playback is now running (true).
     */
    public void startPlayback() {
        videoView.start();
        pausePlayIcon.setImageResource(R.drawable.music_play_selector);
        if (playPauseCallback != null) {
            playPauseCallback.onPlayOrPause(true);
        }
    }

    /**
     * Checks the item, gives the grid focus and scrolls it so that the item is visible.
     */
    public void scrollToItem(int position) {
        gridView.setCheckedPosition(position);
        gridView.requestFocus();
        gridView.setSelection(position); 
    }

    /**
     * Only states 2 and 1 are handled here. Every other state is ignored.
     */
    @Override
    public void onBufferingStateChanged(int state, int extra) {
        if (state == 2) {
            showEmptyView();
        } else if (state == 1){
            showBuffering();
        }
    }

    /**
     * Mirror of startPlayback: pauses the video, swaps the icon and reports false to the listener.
     */
    public void pausePlayback() {
        videoView.pause();
        pausePlayIcon.setImageResource(R.drawable.music_pause_selector);
        if (playPauseCallback != null) {
            playPauseCallback.onPlayOrPause(false);
        }
    }
    
    public void seekTo(int msec) {
        // never seek closer than 10s to the end
        if (duration > 10 * 1000 && msec >= duration - 10 * 1000) {
            // For example, duration 240000 and a target of 235000 become 230000. Videos of 10 s or
            // less are never clamped.
            msec = duration - 10 * 1000; 
        }
        // Set before scheduling so onProgress stops moving the bar until seeking is cleared.
        seeking = true;
        // The seek is handed to the video view to schedule, and seeking stays true until it is
        // cleared elsewhere.
        videoView.scheduleSeek(msec);
    }

    public void stopVideo() {
        if (videoView != null) {
            videoView.stopPlaybackAsync();
        }
    }
    
    public void showBuffering() {
        // only when neither the load view nor the center overlay is visible
        if (loadView.getVisibility() != View.VISIBLE && centerView.getVisibility() != View.VISIBLE) {
            bufferingView.showLoading();
        }
    }

    /**
     * Hides the small buffering indicator so that it never shows together with the full loading
     * view.
     */
    public void showLoadingView() {
        bufferingView.hideLoading();
        loadView.showLoading();
    }
    
    /**
     * Hides the buffering indicator and switches the load view to its failure display.
     */
    public void showLoadFailed() {
        bufferingView.hideLoading();
        loadView.showNotFaved();
    }

    /**
     * Hides both the buffering indicator and the load view.
     */
    public void showEmptyView(){
        bufferingView.hideLoading();
        loadView.hideLoading();
    }

    public int getCheckedPosition() {
        return gridView.getCheckedPosition();
    }

    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    public int getDecoder() {
        return videoView.getDecoderType();
    }

    /**
     * Asks the player directly, unlike the duration field, which only changes when a progress
     * callback arrives.
     */
    public int getDuration() {
        return videoView.getDuration();
    }
    
    /**
     * Tears down in order: stops and destroys the player, stops buffering sampling, hides loading,
     * clears grid data, releases the background and frees cached images.
     */
    public void release() {
        stopVideo();
        videoView.destroy();
        bufferingView.stopSampling();
        loadView.hideLoading();
        gridView.clearData();
        
        if (blurBackground != null) {
            blurBackground.release();
            blurBackground = null;
        }
        if (imageLoader != null) {
            imageLoader.cleanMemoryCache();
        }
        // Removes every pending message before dropping the handler, so no queued hide, seek or
        // background update runs after teardown.
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
    }

    public void resetProgress() {
        progressBar.setProgress(0);
    }
    
    public void postUiRefresh() {
        // Posted rather than run directly, so the refresh happens after the current UI work.
        post(new MusicMainRefreshRunnable(this));
    }
    
    public boolean isPlaying() { 
        return videoView.isPlaying();
    }

    public boolean isPaused() {
        return videoView.isPaused();
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * Only the middle play control is handled. The center overlay registers this view as its
     * listener in findViews.
     */
    @Override
    public void onClick(View view) {
                
        if (view == null) return;

        switch (view.getId()) {
        case R.id.middle_play:
            togglePlayPause();
            break;
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
        // no-op
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        // no-op
    }

    /**
     * Only user drags start a seek. The thumb position is turned into milliseconds, for example
     * progress 250 of max 1000 with duration 240000 gives 60000, and sent after 500 ms. Each new
     * drag step replaces the pending one, so only the final position is sought. A value of 0 posts
     * nothing.
     */
    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if (fromUser) { 
            seeking = true;
            resetHideTimer();
            int value = (int) ((long) duration * progress / bar.getMax());
            if (value > 0) {
                uiHandler.removeMessages(MusicMainView.MSG_SEEK_TO);
                Message msg = uiHandler.obtainMessage(MusicMainView.MSG_SEEK_TO, value);
                uiHandler.sendMessageDelayed(msg, 500);
            } 
        }
    }    

    /**
     * Cancels a pending auto-hide first. Pausing in full screen then keeps the controls up, and
     * playing hides them.
     */
    public void togglePlayPause() {
        if (uiHandler != null) {
            uiHandler.removeMessages(MSG_DELAY_HIDE);
        }    
       
        if (isPlaying()) {
            pausePlayback();
            onFullScreenPause();
        } else {
            startPlayback();
            hideControlsAfterPlay();
        }
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViews();

        // When the stored up/down key setting is 0, the app's own volume tip is used if the volume
        // view does not rely on system volume. Otherwise the setting is stored as 1, so this check
        // does not repeat on the next inflate.
        if (SettingsHelper.getUpDownKeySetting(getContext()) == 0) {
            if (!volumeView.isUseSystemVolume()) {
                volumeTipNeeded = true;
            } else {
                SettingsHelper.setUpDownKeySetting(getContext(), 1);
            }
        }        
    }

    /**
     * Attached to the video layout in findViews. Outside full screen, an enter or center key-down
     * opens full screen and is consumed. Every other key is passed on.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (event == null) {
            return false;
        }
        switch(event.getKeyCode()) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (!isFullScreen()) {
                        enterFullScreen();
                        return true;
                    }    
                }
                break; 
        }               
        return false;
    }    
    
    /**
     * Full-screen keys are taken over only while playing or paused. Anything not consumed below
     * falls through to the parent's handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;

        if (isFullScreen()) {
            if (isPlayingOrPaused()) {    
                // take control of playing screen
                switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: 
                    hideVolumeView();
                    // Posted before the bottom view decides whether to handle the key, so the
                    // forward overlay appears either way.
                    postStateChange(PlayControlState.SEEK_FORWARD); 
                    consumed = bottomView.onKeyDown(keyCode, event);
                    if (consumed) {     
                        if  (!bottomView.isShown()) {
                            showControls(true);
                        }
                        return consumed;
                    } else {
                        hideVolumeView();
                        // When the bottom view does not take a right key, the press toggles play
                        // and pause instead of seeking.
                        togglePlayPause();
                        consumed = true;
                        return consumed;
                    }
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_MEDIA_REWIND: 
                    postStateChange(PlayControlState.SEEK_BACK);
                    hideVolumeView();
                    consumed = bottomView.onKeyDown(keyCode, event);
                    if (consumed) {      
                        if  (!bottomView.isShown()) {
                            showControls(true);
                        }
                        return consumed;
                    }
                    // Unlike the right key, an unhandled left key has no fallback and goes to the
                    // parent.
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    hideVolumeView();
                    togglePlayPause();
                    consumed = true;
                    return consumed;
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_MUTE:
                case KeyEvent.KEYCODE_VOLUME_MUTE:
                    // Volume keys are taken only when the app's own volume tip is enabled.
                    // Otherwise they reach the parent, and from there the system.
                    if (volumeTipNeeded && volumeView.onKeyDown(keyCode, event)) {
                        consumed = true;
                        return consumed;
                    }
                    break;
                }
            }    
        }
        consumed = super.onKeyDown(keyCode, event);

        return consumed;
    }

    /**
     * Volume key-ups are handled in full screen whatever the playback state, but seek key-ups only
     * while playing or paused. This matches the key-down handling, so the bottom view sees both
     * halves of a seek press.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consumed = false;
        if (isFullScreen()) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_MUTE:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                if (volumeTipNeeded && volumeView.onKeyUp(keyCode, event)) {
                    consumed = true;
                    return consumed;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_MEDIA_REWIND: 
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: 
                if (isPlayingOrPaused()) {
                    consumed = bottomView.onKeyUp(keyCode, event);
                    if (consumed) {      
                        return consumed;
                    }
                }
                break;
            }
        }
        consumed = super.onKeyUp(keyCode, event);
        return consumed;
    }

    /**
     * Does nothing outside full screen. In touch mode a tap toggles playback. Otherwise it shows
     * or hides the controls, unless the center overlay is on screen. The volume overlay is hidden
     * in every full-screen case.
     */
    public void onScreenTapped() {
        if (fullScreen) {
            if (bottomView.isInTouchMode()) {
                togglePlayPause();
            } else if (!centerView.isShown()) {
                if (!bottomView.isShown()) {
                    showControls(true);                    
                } else {
                    showControls(false);
                }
            }
            hideVolumeView();
        }
    }

    /**
     * A null group or one without playlists leaves the current title and grid unchanged.
     */
    public void setAlbumList(SongGroup album) {
        if (album != null && album.hasPlaylists()) {
            // update album name
            titleView.setText(album.title);
            MusicCategoryAdapter adapter = new MusicCategoryAdapter(getContext(), album.playlists);
            gridView.setMusicAdapter(adapter);
            postLayoutUpdate();
        }

    }

    /**
     * Does not load the image here; it queues the url as a message for the UI handler.
     */
    public void setBackground(String url) {
        postBackground(url);
    }

    /**
     * Clears seeking so that progress callbacks from the new source move the bars straight away.
     */
    public void setDataSource(String playUrl) {
        seeking = false;
        videoView.setDataSource(playUrl);
        post(new MusicMainRefreshRunnable(this));
    }
    
    public void setFavViewState(boolean isFaved) {
        if (isFaved) {
            favIcon.setImageResource(R.drawable.music_faved_src);
        } else {
            favIcon.setImageResource(R.drawable.music_fav_selector);
        }
    }    
    
    public void setHistoryPlayPosition(int position) {
        videoView.setHistoryPlayPosition(position);
    }
    
    /**
     * Lets the owner clear the seeking flag set by seekTo or a drag, which lets onProgress update
     * the bars again.
     */
    public void setIsSeeking(boolean seeking) {
        this.seeking = seeking;
    }

    /**
     * The video view gets the same listener as the three icons, so a click on the video is
     * reported like an icon click.
     */
    public void setOnClickListenerForChilds(OnClickListener listener) {
        pausePlayIcon.setOnClickListener(listener);
        favIcon.setOnClickListener(listener);
        nextIcon.setOnClickListener(listener);

        videoView.setOnClickListener(listener);
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        videoView.setOnCompletionListener(listener);
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        videoView.setOnErrorListener(listener);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        gridView.setOnItemClickListener(listener);
    }

    /**
     * A null listener is allowed, and both playback methods check for it.
     */
    public void setOnPlayPauseCallback(OnPlayOrPauseListener listener) {
        playPauseCallback = listener;
    }
    
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        videoView.setOnPreparedListener(listener);
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        videoView.setOnSeekCompleteListener(listener);
    }

    public void setOnStateChangeCallback(OnStateChangeCallback callback) {
        videoView.setOnStateChangeCallback(callback);
    }

    public void setOnSurfaceCreatedCallback(OnSurfaceCreatedListener callback) {
        videoView.setOnSurfaceCreatedCallback(callback);
    }

    /**
     * A null song changes nothing. Missing title or artist fields are set to empty text, so text
     * from the previous song is not left on screen.
     */
    public void setSongInfo(Song song) {
        if (song != null) {
            topView.setSongInfo(song);
            //mvTitle 
            if (!TextUtils.isEmpty(song.title)) {
                mvTitleView.setText(song.title);
            } else {
                mvTitleView.setText("");
            }
            // a new title restarts the marquee, which scrolls only a title wider than the view
            mvTitleView.setSelected(false);
            mvTitleView.setSelected(true);
            if (!TextUtils.isEmpty(song.artist)) {
                singerNameView.setText(song.artist);
            } else {
                singerNameView.setText("");
            }
        }
    }

    public void setVideoViewVisibility(int visibility) {
        videoView.setVisibility(visibility);
    }

}
