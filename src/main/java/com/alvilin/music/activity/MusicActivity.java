/*
 * Runs a music player screen that loads a list of labels (playlists) for a category, lets the user
 * pick one, and plays songs picked from the current label in MusicMainView. Label lists and label
 * pages are requested through a LabelController, whose answers arrive in onRequestResponse and are
 * passed to a main-looper Handler as messages, while mRequests tracks pending requests by id. Each
 * song's play URL is resolved on a UrlParseThread, and only the thread most recently stored in
 * mUrlParseThread may hand its URL to the view. Favourites are kept in AlbumDao and back the liked
 * label, and PlaybackStatistics receives session, label-timing, like and error events throughout.
 * Lifecycle callbacks pause, resume, stop and release these pieces, and release is called from
 * both finish and onDestroy.
 */
package com.alvilin.music.activity;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.dynamic.load.DLBasePluginFragmentActivity;
import com.alvilin.base.util.LogUtil;
import com.alvilin.base.util.SystemUtil;
import com.alvilin.base.widget.NetworkWarmingDialogFragment;
import com.alvilin.datacenter.statistic.OnStateChangeCallback;
import com.alvilin.module.proxy.ServiceConnectionListener;
import com.alvilin.module.proxy.AlvilinSettingProxy;
import com.alvilin.music.R;
import com.alvilin.music.a.LabelController;
import com.alvilin.music.a.ResponseCallback;
import com.alvilin.music.a.LabelJsonParser;
import com.alvilin.music.a.PlaybackStatistics;
import com.alvilin.music.db.AlbumDao;
import com.alvilin.music.model.Song;
import com.alvilin.music.model.SongGroup;
import com.alvilin.music.model.SongPlaylist;
import com.alvilin.music.settings.SettingsHelper;
import com.alvilin.music.widget.MusicMainView;
import com.alvilin.music.widget.OnPlayOrPauseListener;
import com.alvilin.music.widget.OnSurfaceCreatedListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MusicActivity extends DLBasePluginFragmentActivity
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
        View.OnClickListener, AdapterView.OnItemClickListener,
        NetworkWarmingDialogFragment.NetworkWarmingListener, OnStateChangeCallback,
        ResponseCallback, OnPlayOrPauseListener, OnSurfaceCreatedListener {

    private static final String TAG = "MusicActivity";

    /**
     * Delay in milliseconds before MSG_HIDE_LOADING swaps the loading view shown by initView for
     * the empty view.
     */
    private static final int SHOW_LOADING_TIME = 4000;

    /**
     * Message ids for the handler built in getHandler; sendTaskMessage keeps at most one pending
     * message per id.
     */
    private static final int MSG_SET_LABEL_LIST = 3;
    private static final int MSG_PLAY_SONG = 4;
    private static final int MSG_PLAY_NEXT_SONG = 5;
    private static final int MSG_SHOW_NO_FAV = 6;
    private static final int MSG_HIDE_LOADING = 7;
    private static final int MSG_HIDE_NAVIGATION = 8;
    private static final int MSG_SHOW_NAVIGATION = 9;

    /**
     * Category for the label-list request when the launching intent has no non-empty category
     * extra.
     */
    private static final String DEFAULT_CATEGORY = "8";
    private Handler mHandler;

    /**
     * Set once the no-display error has been handled, so the visibility toggle in onError is not
     * repeated until onSurfaceCreated clears it.
     */
    private boolean mIsNoDisplay = false;
    private String mCategory = DEFAULT_CATEGORY;
    private GestureDetector mGestureDetector;
    /**
     * Gates the navigation bar show and hide gestures in InnerGestureDetector.
     */
    boolean mHideNavigation = false;
    MusicMainView mMainView;
    /**
     * Song last passed to executeParseTask; statistics, favourite toggles and onResume act on it.
     */
    private Song mCurrentSong;
    /**
     * Label that songs are picked from; null until a label is chosen or restored, and the play
     * paths do nothing while it is null.
     */
    SongPlaylist mCurrentLabel;
    /**
     * Latest URL thread started; a thread that no longer matches this field discards its result,
     * and setting it to null cancels the running one.
     */
    UrlParseThread mUrlParseThread;
    PlaybackStatistics mStatistic;
    /**
     * Milliseconds a fling waits before the navigation bar is hidden.
     */
    int mHideDelayDuration = 3000;
    /**
     * Pending requests keyed by RequestTag.mId, which is the label-list id or a label's listId. A
     * label-list response is used only while its key is still present, and a pending page request
     * is reused instead of duplicated.
     */
    private HashMap mRequests = new HashMap();
    private LabelController mController;
    /**
     * Set when the user accepts the mobile-network warning; until then onCreate skips the
     * label-list request on a mobile network and onResume shows the warning.
     */
    private boolean mPlayOnMobileNetwork = false;
    /**
     * False between onPause and onResume, so a player that becomes prepared meanwhile is stopped
     * instead of left playing.
     */
    private boolean mStartToPlay = true;

    /**
     * Forwards the view's player state parameters into the statistics for the current song.
     */
    @Override
    public void onStateChange(Map params) {
        if (mStatistic != null) {
            mStatistic.addVideoSessionParams(mCurrentSong, params);
        }
    }

    /**
     * Resolves one song's playable URL off the main thread and hands it to the view. Several may
     * run at once; only the one still stored in mUrlParseThread uses its result.
     */
    class UrlParseThread extends Thread {
        private Song mSong;

        public UrlParseThread(Song s) {
            mSong = s;
        }

        /**
         * Sends the song's fields to the settings proxy and returns the first non-empty entry of
         * the response's playlist array, e.g. a playlist of "" then "u" yields "u". A null song, a
         * null response, a missing array, only empty entries or any exception all end in an empty
         * string.
         */
        String getPlayUrl() {
            String playUrl = "";
            try {
                AlvilinSettingProxy settings = AlvilinSettingProxy.getInstance();
                if (mSong != null) {

                    // The request carries the activity context together with the song's
                    // definition, url, site, id and category.
                    JSONObject obj = new JSONObject();
                    obj.put("context", that);
                    obj.put("definition", mSong.getValidDefinition());
                    obj.put("url", mSong.playUrl);
                    obj.put("site", mSong.site);
                    obj.put("id", mSong.songId);
                    obj.put("category", mSong.category);

                    JSONObject response = settings.getVideoPlayUrl(obj);
                    if (response != null) {
                        JSONArray jsonPlay = response.optJSONArray("playlist");
                        if (jsonPlay != null) {
                            for (int i = 0; i < jsonPlay.length(); i++) {
                                playUrl = jsonPlay.optString(i);
                                if (!TextUtils.isEmpty(playUrl)) {
                                    return playUrl;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        public void run() {
            try {
                String playUrl = getPlayUrl();
                // Drops the result when another song has started parsing or the task was
                // cancelled, so a slow lookup cannot replace the current song.
                if (this.equals(mUrlParseThread)) {
                    if (!TextUtils.isEmpty(playUrl)) {
                        mMainView.setDataSource(playUrl);
                        mMainView.setBackground(mSong.poster); // set background image
                    } else {
                        // No usable URL: moves on by posting MSG_PLAY_NEXT_SONG, which the handler
                        // runs on the main looper.
                        sendTaskMessage(MSG_PLAY_NEXT_SONG, null, 0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //#########################################################################
    // 生命周期
    //#########################################################################
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opens the statistics session that later label, video and error events report into; the
        // backend service connection ends it.
        mStatistic = new PlaybackStatistics();
        mStatistic.startSession();
        Intent it = that.getIntent();
        if (null != it) {
            // An empty or missing extra keeps DEFAULT_CATEGORY.
            String category = it.getStringExtra("intent.extra.MUSIC_CATEGORY");
            if (!TextUtils.isEmpty(category)) {
                mCategory = category;
            }
        }
        initView();
        // On a mobile network the label list is not requested here; onResume shows the warning and
        // onOkClick sends the request once the user agrees.
        boolean isMobileNetwork = SystemUtil.isMobileNetwork(that);
        if (!isMobileNetwork || mPlayOnMobileNetwork) {
            loadAlbumList(new RequestTag(this, mCategory));
        }

        AlvilinSettingProxy.getInstance().bindPluginService(mPluginServiceConnectionListener);
        AlvilinSettingProxy.getInstance().bindBackendService
                (mBackendServiceConnectionListener);
        // Used by onTouchEvent to turn touches into taps, flings and scrolls.
        mGestureDetector = new GestureDetector(new InnerGestureDetector());
    }

    @Override
    public void onDestroy() {
        // release may run from both finish and onDestroy; the handler, controller and statistics
        // are nulled on the first pass, so a later pass skips them.
        release();
        super.onDestroy();
    }

    @Override
    public void finish() {
        release();
        super.finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Makes onPrepared stop any player that finishes preparing while the activity is paused.
        mStartToPlay = false;
        try {
            // Toggles only while the view reports playing, since the same toggle would otherwise
            // start playback.
            if (mMainView != null && mMainView.isPlaying()) {
                mMainView.togglePlayPause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mStartToPlay = true;

        boolean isMobileNetwork = SystemUtil.isMobileNetwork(that);
        // The warning appears on every resume over a mobile network until the user has accepted
        // it.
        if (!mPlayOnMobileNetwork && isMobileNetwork) {
            showMobileNetworkWarning();
        }
        // A paused current song resumes; otherwise, with a label chosen, a new song is picked,
        // e.g. when the current song is no longer paused after onStop stopped the video.
        if (mCurrentSong != null && mMainView.isPaused()) {
            mMainView.togglePlayPause();
        } else if (mCurrentLabel != null) {
            playNextSong();
        }
    }

    @Override
    public void onPlayOrPause(boolean isPause) {
        if (mStatistic != null) {
            if (isPause) {
                mStatistic.pauseLabelTiming(mCurrentLabel);
            } else {
                mStatistic.resumeLabelTiming(mCurrentLabel);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the video, pauses label timing and ends the current song's statistics session;
        // onResume decides what plays next.
        if (mMainView != null) {
            mMainView.stopVideo();
        }

        if (mStatistic != null) {
            mStatistic.pauseLabelTiming(mCurrentLabel);
        }
        if (mStatistic != null) {
            mStatistic.endVideoSession(mCurrentSong);
        }
    }

    //#########################################################################
    // Functions
    //#########################################################################

    final void executeParseTask(final Song s) {
        // Switches playback to s: ends the old song's statistics session and opens one for s,
        // resets the view's song info, progress and history position, refreshes the favourite
        // icon, then starts a URL thread. A null song changes nothing.
        if (s != null) {
            if (mStatistic != null) {
                mStatistic.endVideoSession(mCurrentSong);
                mStatistic.startVideoSession(s, mMainView.getDecoder());
            }
            mCurrentSong = s;
            mMainView.setSongInfo(s);
            // The old stream stops before the URL lookup, so it does not keep playing while the
            // new URL is resolved.
            mMainView.stopVideo();
            mMainView.resetProgress();
            mMainView.setHistoryPlayPosition(0);
            checkIsFavSong(s);

            // Storing the new thread before it starts makes every earlier thread fail its identity
            // check in run.
            mUrlParseThread = new UrlParseThread(s);
            mUrlParseThread.start();
            AlvilinSettingProxy.getInstance().notifyPlay();
        } else {
            Log.i(TAG, "execteParseTask s is null  do nothing >>>>>> ");
        }
    }

    /**
     * Cancels by dropping the reference only: a running thread goes on, but its identity check in
     * run fails, so its URL is ignored.
     */
    private void cancelParseTask() {
        mUrlParseThread = null;
    }

    private void initView() {
        setContentView(R.layout.music_layout);
        mMainView = (MusicMainView) findViewById(R.id.music_main_view);
        // The activity receives the view's item clicks, child clicks, player events, state
        // changes, surface and play or pause callbacks.
        mMainView.setOnItemClickListener(this);
        mMainView.setOnClickListenerForChilds(this);
        mMainView.setOnPreparedListener(this);
        mMainView.setOnErrorListener(this);
        mMainView.setOnCompletionListener(this);
        mMainView.setOnSeekCompleteListener(this);
        mMainView.setOnStateChangeCallback(this);
        mMainView.setOnSurfaceCreatedCallback(this);
        mMainView.setOnPlayPauseCallback(this);

        AlvilinSettingProxy.getInstance().bridgeVideoPlugin();
        mMainView.showLoadingView();
        // After SHOW_LOADING_TIME the empty view replaces the loading view, unless a path that
        // shows the failure view removes this message first.
        sendTaskMessage(MSG_HIDE_LOADING, null, SHOW_LOADING_TIME);
    }

    /**
     * Fallback group used when the label-list response cannot be parsed: one label titled from
     * resources with likeAction "like". Its listId reuses the label-list key.
     */
    private SongGroup createDefaultAlbumList() {
        SongGroup list = new SongGroup();
        list.title = getString(R.string.music_title);
        list.playlists = new ArrayList();
        SongPlaylist likedLabel = new SongPlaylist();
        likedLabel.listName = getString(R.string.music_action_like);
        likedLabel.likeAction = "like";
        likedLabel.listId = RequestTag.ID_LABEL_LIST;
        list.playlists.add(likedLabel);
        return list;
    }

    //#########################################################################
    // Signals
    //#########################################################################
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Each finished song is followed by another song picked from the current label.
        playNextSong(); // next song
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "onError: what = " + what + " extra = " + extra + "  errorcount : ");
        try {
            // Per its log, -2004 is handled as a missing display: the video view is hidden and
            // shown again once, and mIsNoDisplay blocks repeats until onSurfaceCreated. Any other
            // error is reported and another song is picked from the current label.
            if (what == -2004) {
                if (!mIsNoDisplay) {
                    Log.v(TAG, "receive ERROR_NO_DISPLAY, set display again");
                    mMainView.setVideoViewVisibility(View.GONE);
                    mMainView.setVideoViewVisibility(View.VISIBLE);
                    mIsNoDisplay = true;
                }
            } else {
                if (mStatistic != null) {
                    mStatistic.reportVideoError(mCurrentSong, what);
                }
                if (mCurrentLabel != null) {
                    executeParseTask(mCurrentLabel.pickRandomSong());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mMainView.setIsSeeking(false);
        // Playback always starts, then stops again if the activity was paused while the player
        // prepared.
        mMainView.startPlayback();
        if (!mStartToPlay) {
            mMainView.stopVideo();
        }

        // Label timing is entered and paused at once here, leaving onPlayOrPause to resume it.
        if (mStatistic != null) {
            mStatistic.enterLabel(mCurrentLabel);
            mStatistic.pauseLabelTiming(mCurrentLabel);
            mStatistic.reportVideoPrepared(mCurrentSong, mMainView.getDuration());
        }
    }

    /**
     * The user accepted mobile data: later resumes skip the warning, and the label-list request
     * that onCreate skipped is sent now.
     */
    public void onOkClick(DialogFragment dialog) {
        mPlayOnMobileNetwork = true;
        loadAlbumList(new RequestTag(this, mCategory));
    }

    /**
     * Declining the warning closes the screen.
     */
    public void onCancelClick(DialogFragment dialog) {
        finish();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        mMainView.setIsSeeking(false);
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        switch (view.getId()) {
            // A tap on the video only enters full screen; leaving it goes through
            // onKeyBackPressed.
            case R.id.music_videoview:
                if (!mMainView.isFullScreen()) {
                    mMainView.enterFullScreen();
                }
                break;
            case R.id.fav_icon:
                // A toggle needs both a current label and a current song.
                if (mCurrentLabel == null || mCurrentSong == null) {
                    break;
                }
                AlbumDao dao = AlbumDao.getInstance(that);
                if (dao != null) {
                    // Membership in the dao decides the toggle. The song is removed or inserted,
                    // and likeState is set to 0 or 1 to match.
                    if (dao.isFavSong(mCurrentSong.songId)) {
                        dao.deleteBySongId(mCurrentSong.songId);
                        mCurrentSong.likeState = 0;
                        mMainView.setFavViewState(false);

                        // Inside the liked label the unliked song also leaves the label's song
                        // list, so it is not picked again.
                        if (mCurrentLabel.isLiked()) {
                            mCurrentLabel.removeSong(mCurrentSong.songId);
                        }
                    } else {
                        mCurrentSong.likeState = 1;
                        // addTime comes from the proxy's clock, not the system clock.
                        mCurrentSong.addTime = AlvilinSettingProxy.getInstance().currentTimeMillis();
                        dao.insertAlbum(mCurrentSong);
                        mMainView.setFavViewState(true);
                    }
                    if (mStatistic != null) {
                        mStatistic.reportLike(mCurrentSong);
                    }
                }
                break;
            case R.id.pause_play_icon:
                mMainView.togglePlayPause();
                break;
            case R.id.next_icon:
                playNextSong();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The position is highlighted even when the same label is picked again, which otherwise
        // changes nothing.
        mMainView.selectPosition(position);
        SongPlaylist album = mMainView.getMusicAt(position);
        if (album != null && !album.equals(mCurrentLabel)) {
            if (mStatistic != null) {
                mStatistic.leaveLabel(mCurrentLabel);
            }
            // Remembered so the next label-list load restores this label.
            SettingsHelper.setLastLabel(album.listId);
            mCurrentLabel = album;
            mMainView.stopVideo();
            if (album.isLiked()) {
                // A liked label is refilled from the dao each time it is picked. With no
                // favourites, the loading timeout is removed so it cannot hide the failure view,
                // and any running URL thread is cancelled.
                ArrayList favList = getFavSongs();
                if (favList == null || favList.isEmpty()) {
                    getHandler().removeMessages(MSG_HIDE_LOADING);
                    cancelParseTask();
                    mMainView.postUiRefresh();
                    mMainView.showLoadFailed();
                } else {
                    album.setSongs(favList);
                    executeParseTask(album.pickRandomSong());
                }
            } else if (album != null) {
                // Other labels play a cached song at once when one exists and fetch the next page
                // in the background; with no songs yet, the page is loaded with play=true so its
                // arrival starts playback.
                mMainView.showEmptyView();
                Song s = album.pickRandomSong();
                if (s != null) {
                    executeParseTask(s);
                    if (album.hasMorePages()) {
                        loadSongs(album, false);
                    }
                } else {
                    loadSongs(album, true);
                }
            }
            mStatistic.reportLabelClick(album);
        }
    }

    /**
     * Called with the tag that was given to the controller; synchronized with loadSongs because
     * both read and change mRequests. A label-list result is used only while its key is pending,
     * and an unparsable list falls back to createDefaultAlbumList. A page is merged into its
     * label, may start a song, and chains the next page while hasMorePages holds.
     */
    @Override
    public synchronized void onRequestResponse(Object tag, Object response) {
        try {
            if (tag instanceof RequestTag) {
                RequestTag request = (RequestTag) tag;
                if (request.isAlbumListTag()) {
                    if (mRequests.containsKey(request.mId)) {
                        mRequests.remove(request.mId);
                        SongGroup albumList = LabelJsonParser.parseCategory((String) response);
                        if (albumList != null) {
                            sendTaskMessage(MSG_SET_LABEL_LIST, albumList, 0);
                        } else {
                            sendTaskMessage(MSG_SET_LABEL_LIST, createDefaultAlbumList(), 0);
                        }
                    }
                } else {
                    // The key is removed before parsing, so the chained loadSongs call below
                    // builds a fresh tag with play=false.
                    mRequests.remove(request.mId);
                    if (response instanceof String) {
                        SongPlaylist extend = LabelJsonParser.parseAlbumPage
                                ((String) response, request.mAlbum);
                        // An unparsable page ends the page chain for this label.
                        if (extend == null || request.mAlbum == null) {
                            return;
                        }
                        request.mAlbum.merge(extend);
                        // Chained page requests use play=false, so only the request made with
                        // play=true starts a song.
                        if (request.mPlay) {
                            // Sent through the handler so the song starts on the main looper, and
                            // only if this label is still current then.
                            sendTaskMessage(MSG_PLAY_SONG, request.mAlbum, 0);
                        }
                        if (request.mAlbum.hasMorePages()) {
                            Log.i(TAG, "has next page start load next page : " + request.mId);
                            loadSongs(request.mAlbum, false);
                        } else {
                            Log.i(TAG, "load finished >>> " + request.mId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The tag is registered under ID_LABEL_LIST before the request, since the response is ignored
     * once that key is gone.
     */
    private void loadAlbumList(RequestTag tag) {
        if (tag != null) {
            mRequests.put(tag.mId, tag);
            getController().loadLabel(tag);
        }
    }

    private void checkIsFavSong(final Song s) {
        if (s != null) {
            AlbumDao dao = AlbumDao.getInstance(that);
            if (dao != null) {
                // The favourite icon follows the dao for each new song; without a dao it keeps its
                // last state.
                mMainView.setFavViewState(dao.isFavSong(s.songId));
            }
        }
    }

    /**
     * Returns null when no dao instance is available; callers treat null like an empty list.
     */
    final ArrayList getFavSongs() {
        ArrayList result = null;
        AlbumDao dao = AlbumDao.getInstance(that);
        if (dao != null) {
            result = dao.getFavSongs();
        }
        return result;
    }

    // Requests a page of songs for the label, reusing a pending request if there is one
    final synchronized void loadSongs(SongPlaylist l, boolean play) {
        // Null or invalid labels are ignored. A pending tag for the same listId is reused with its
        // own play flag and requested again; e.g. a play=false call while a play=true request is
        // pending sends it with play=true.
        if (l == null || !l.isValid()) {
            return;
        }
        RequestTag tag = null;
        if (mRequests.containsKey(l.listId)) {
            tag = (RequestTag) mRequests.get(l.listId);
        } else {
            tag = new RequestTag(this, l, play);
            mRequests.put(l.listId, tag);
        }

        // A label whose listId equals the label-list key would find the label-list tag, whose
        // mAlbum is null; this check keeps such a tag from being sent as a page request.
        if (tag != null && tag.mAlbum != null) {
            getController().loadAlbumPage(tag);
        }
    }

    /**
     * Removing earlier messages with the same id makes a new send replace a pending one: sending
     * MSG_HIDE_NAVIGATION with a 3000 ms delay and then with 0 leaves only the immediate one.
     */
    final void sendTaskMessage(int messageId, Object value, int delayTime) {
        getHandler().removeMessages(messageId);
        Message msg = getHandler().obtainMessage(messageId, value);
        getHandler().sendMessageDelayed(msg, delayTime);
        LogUtil.i(TAG, "send message : " + getMessageName(messageId) + " delay :" + delayTime);
    }

    /**
     * Names used only in the log line above; ids without a case give MSG_UNKNOWN.
     */
    private String getMessageName(int id) {
        String tag = "MSG_UNKNOWN";
        switch (id) {
            case MSG_SET_LABEL_LIST:
                tag = "MSG_SET_LABEL_LIST";
                break;
            case MSG_HIDE_LOADING:
                tag = "MSG_HIDE_LOADING";
                break;
            case MSG_PLAY_NEXT_SONG:
                tag = "MSG_PLAY_NEXT_SONG";
                break;
            case MSG_PLAY_SONG:
                tag = "MSG_PLAY_SONG";
                break;
            case MSG_HIDE_NAVIGATION:
                tag = "MSG_HIDE_NAVIGATION";
                break;
            case MSG_SHOW_NAVIGATION:
                tag = "MSG_SHOW_NAVIGATION";
                break;
            case MSG_SHOW_NO_FAV:
                tag = "MSG_SHOW_NO_FAV";
                break;
        }
        return tag;
    }

    /**
     * Picks the next song from the current label. When none is available and the label is liked,
     * the video stops, any URL thread is cancelled and the failure view is posted; for other
     * labels nothing happens.
     */
    final void playNextSong() {
        if (mCurrentLabel != null) {
            Song s = mCurrentLabel.pickRandomSong();
            if (s != null) {
                executeParseTask(s);
            } else if (mCurrentLabel.isLiked()) {
                mMainView.stopVideo();
                mMainView.postUiRefresh();
                cancelParseTask();
                sendTaskMessage(MSG_SHOW_NO_FAV, null, 0);
            }
        }
    }

    /**
     * Tears down pending messages, the controller, statistics (leaving the label and ending the
     * song session), both service bindings, then the current state and the view. Clearing
     * mUrlParseThread makes a running URL thread drop its result, and any Throwable is caught so
     * the caller's finish or destroy continues.
     */
    private void release() {
        try {
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }
            if (mController != null) {
                mController.release();
                mController = null;
            }
            if (mStatistic != null) {
                mStatistic.leaveLabel(mCurrentLabel);
                mStatistic.endVideoSession(mCurrentSong);
                mStatistic = null;
            }
            AlvilinSettingProxy.getInstance().unbindBackendService
                    (mBackendServiceConnectionListener);
            AlvilinSettingProxy.getInstance().unbindPluginService(mPluginServiceConnectionListener);
            mCurrentLabel = null;
            mCurrentSong = null;
            mUrlParseThread = null;
            mMainView.release();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    //#########################################################################
    // inner class
    //#########################################################################
    private LabelController getController() {
        if (mController == null) {
            mController = new LabelController();
            mController.setListener(this);
        }
        return mController;
    }

    /**
     * Lazily builds a Handler on the main looper, so messages sent from URL threads or controller
     * callbacks are handled on the UI thread. After release nulls it, a later send creates a fresh
     * handler.
     */
    final Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        switch (msg.what) {
                            case MSG_SET_LABEL_LIST:
                                if (msg.obj instanceof SongGroup) {
                                    mMainView.setAlbumList((SongGroup) msg.obj);
                                    // Restores the label selected last time, which becomes
                                    // current. A liked label plays from the favourites in the
                                    // dao. Any other label loads its first page with play=true.
                                    int last = mMainView.getItemPosition(SettingsHelper.getLastLabel());
                                    SongPlaylist album = mMainView.getMusicAt(last);
                                    mMainView.scrollToItem(last);
                                    if (album != null) {
                                        if (mStatistic != null) {
                                            mStatistic.reportLabelClick(album);
                                        }
                                        mCurrentLabel = album;
                                        if (album.isLiked()) {
                                            ArrayList favSongs = getFavSongs();
                                            if (favSongs == null || favSongs.isEmpty()) {
                                                mMainView.showLoadFailed();
                                                // Removing the loading timeout keeps
                                                // MSG_HIDE_LOADING from replacing the failure view
                                                // with the empty view.
                                                getHandler().removeMessages(MSG_HIDE_LOADING);
                                            } else {
                                                album.setSongs(favSongs);
                                                executeParseTask(album.pickRandomSong());
                                            }
                                        } else {
                                            loadSongs(album, true);
                                        }
                                    }
                                }
                                break;
                            case MSG_PLAY_SONG:
                                // A page that arrives after the user switched labels has been
                                // merged already but does not start a song.
                                if (mCurrentLabel != null && mCurrentLabel.equals(msg.obj)) {
                                    executeParseTask(mCurrentLabel.pickRandomSong());
                                }
                                break;
                            case MSG_PLAY_NEXT_SONG:
                                playNextSong();
                                break;
                            case MSG_HIDE_LOADING:
                                mMainView.showEmptyView();
                                break;
                            case MSG_HIDE_NAVIGATION:
                                showOrHideNavigation(false);
                                break;
                            case MSG_SHOW_NAVIGATION:
                                showOrHideNavigation(true);
                                break;
                            case MSG_SHOW_NO_FAV:
                                mMainView.showLoadFailed();
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        return mHandler;
    }

    /**
     * Kept in a field so the same instance is passed to bind and unbind; its callbacks do nothing.
     */
    private ServiceConnectionListener mPluginServiceConnectionListener =
            new ServiceConnectionListener() {
                @Override
                public void onServiceConnected() {
                }

                @Override
                public void onServiceDisconnected() {
                }
            };

    private ServiceConnectionListener mBackendServiceConnectionListener =
            new ServiceConnectionListener() {
                @Override
                public void onServiceConnected() {
                    // When the backend service connects, the statistics session opened in onCreate
                    // is ended.
                    if (mStatistic != null) {
                        mStatistic.endSession();
                    }
                }

                @Override
                public void onServiceDisconnected() {
                }
            };

    /**
     * Turns taps, double taps, flings and scrolls into full-screen, navigation bar, seek and
     * volume actions on the view.
     */
    class InnerGestureDetector extends GestureDetector.SimpleOnGestureListener {
        /**
         * Start point of the current volume step; -1 means not yet set for this gesture.
         */
        private float anchorX = -1;
        private float anchorY = -1;
        /**
         * Minimum travel in pixels before a fling seeks or a scroll changes the volume.
         */
        private static final int MIN_SLIDE_DISTANCE = 80;

        @Override
        public boolean onDown(MotionEvent e) {
            // Each gesture starts without an anchor, so it is measured from its own start.
            anchorX = -1;
            anchorY = -1;
            return super.onDown(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            try {
                // In full screen the tap reaches the view even when the navigation bar is then
                // shown.
                if (mMainView.isFullScreen()) {
                    mMainView.onScreenTapped();
                }

                // With navigation hiding enabled, a tap while the bar is not fully visible shows
                // it and consumes the tap.
                if (mHideNavigation && Build.VERSION.SDK_INT
                        >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    int currentVisibility = getWindow().getDecorView().getSystemUiVisibility();
                    if (currentVisibility != View.SYSTEM_UI_FLAG_VISIBLE) {
                        sendTaskMessage(MSG_SHOW_NAVIGATION, null, 0);
                        return true;
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            try {
                // A double tap hides the bar unless the visibility already equals the
                // hide-navigation flag.
                if (mHideNavigation && Build.VERSION.SDK_INT
                        >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    int currentVisibility = getWindow().getDecorView().getSystemUiVisibility();
                    if (currentVisibility != View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
                        sendTaskMessage(MSG_HIDE_NAVIGATION, null, 0);
                        return true;
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {
            try {
                // A fling schedules hiding after mHideDelayDuration; because sendTaskMessage
                // replaces the pending message, each new fling pushes the hide back.
                if (mHideNavigation && Build.VERSION.SDK_INT
                        >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    int currentVisibility = getWindow().getDecorView().getSystemUiVisibility();
                    if (currentVisibility != View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
                        sendTaskMessage(MSG_HIDE_NAVIGATION, null, mHideDelayDuration);
                    }
                }

                // Only mostly horizontal flings in full screen seek: from x=100 to x=250 with 40
                // px of vertical travel, distance is 150 > 80, so it seeks forward. Equal travel
                // on both axes counts as vertical.
                int distance = (int) (e2.getX() - e1.getX());
                int distanceY = (int) (e2.getY() - e1.getY());
                boolean isVerticalMove = Math.abs(distanceY) >= Math.abs(distance);
                if (mMainView.isFullScreen()) {
                    if (!isVerticalMove) {
                        if (Math.abs(distance) > MIN_SLIDE_DISTANCE) {
                            mMainView.seekRelative(distance > 0);
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float scrollDistanceY) {
            try {
                // The anchor starts at the gesture's down point and moves to the current point
                // after each volume step, so one long drag makes several steps.
                if (anchorX == -1 || anchorY == -1) {
                    anchorX = e1.getX();
                    anchorY = e1.getY();
                }

                // Example: from anchor y=500 to y=400, distanceY is -100, beyond 80 and upward, so
                // adjustVolume gets true and the anchor moves to y=400; another 81 px up gives a
                // further step.
                int distance = (int) (e2.getX() - anchorX);
                int distanceY = (int) (e2.getY() - anchorY);
                boolean isVerticalMove = Math.abs(distanceY) >= Math.abs(distance);
                if (isVerticalMove) {
                    if (Math.abs(distanceY) > MIN_SLIDE_DISTANCE) {
                        mMainView.adjustVolume(distanceY < 0, false);
                        anchorX = e2.getX();
                        anchorY = e2.getY();
                        return true;
                    }
                }
            } catch (Exception e) {
            }
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Events the detector does not consume fall through to the default handling.
        return (mGestureDetector.onTouchEvent(e)) ? true : super.onTouchEvent(e);
    }

    /**
     * Back first leaves full screen and reports the key handled; otherwise it returns false.
     */
    public boolean onKeyBackPressed() {
        if (mMainView != null && mMainView.isFullScreen()) {
            mMainView.exitFullScreen();
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // The view sees each key first; only keys it leaves unhandled reach the activity's
        // default.
        if (mMainView != null && mMainView.onKeyDown(keyCode, event)) {
            ret = true;
        }
        return ret ? true : super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (mMainView != null && mMainView.onKeyUp(keyCode, event)) {
            ret = true;
        }
        return ret ? true : super.onKeyUp(keyCode, event);
    }

    final void showOrHideNavigation(boolean show) {
        try {
            if (show) {//show navigation
                // Each call replaces the whole system UI visibility value with a single flag.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                LogUtil.d(TAG, "show navigation");
            } else {//hide navigation
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                LogUtil.d(TAG, "hide navigation");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showMobileNetworkWarning() {
        // Not cancelable, so the user has to choose; the activity implements the dialog listener's
        // onOkClick and onCancelClick.
        NetworkWarmingDialogFragment networkWarming = new NetworkWarmingDialogFragment();
        networkWarming.setCancelable(false);
        networkWarming.show(that.getFragmentManager(), TAG);
    }

    @Override
    public void onSurfaceCreated() {
        // A new surface re-arms the no-display recovery in onError.
        mIsNoDisplay = false;
    }

    /**
     * Identifies one controller request and carries what its response needs: the label and play
     * flag for page requests, or the category for the label-list request.
     */
    public static class RequestTag {
        private static final String ID_LABEL_LIST = "label_list";
        public SongPlaylist mAlbum;
        public String mId;
        boolean mPlay;
        public String mCategory;
        public Context mContext;

        /**
         * Page requests are keyed in mRequests by the label's listId. The label-list request
         * uses ID_LABEL_LIST as its key.
         */
        RequestTag(MusicActivity activity, SongPlaylist album, boolean play) {
            mId = album.listId;
            mAlbum = album;
            mPlay = play;
            mContext = activity.that;
        }

        /**
         * Label-list request: mAlbum stays null and mPlay false.
         */
        RequestTag(MusicActivity activity, String category) {
            mId = ID_LABEL_LIST;
            mCategory = category;
            mContext = activity.that;
        }

        /**
         * Judged by id alone, so the check compares only mId with the label-list key.
         */
        public boolean isAlbumListTag() {
            return ID_LABEL_LIST.equals(mId);
        }
    }
}
