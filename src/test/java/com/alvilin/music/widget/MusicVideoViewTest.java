/*
 * Exercises MusicVideoView's player watchdogs through the activity's own playback flow. It covers
 * prepare timeout, player error, a source that cannot be opened, a stalled stream, an early
 * completion and a too-low frame rate, plus the ratio modes that size the view.
 * ShadowMediaPlayer's media-info provider decides how each opened source behaves. firstSource
 * makes only the first source misbehave, so the recovery, either another song or a reopen of the
 * same one, plays normally. Failures are found by their error_code in the harness's event log.
 */
package com.alvilin.music.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.music.MusicHarness;
import com.alvilin.music.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** The player watchdogs of MusicVideoView, on players made by the activity's own flow. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class MusicVideoViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MusicHarness h;
    private MusicVideoView v;

    @Before
    public void setUp() throws Exception {
        h = new MusicHarness(folder.getRoot()).catalogue("pop:3");
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** The first source the device opens gets this media; every later one plays normally. */
    private static void firstSource(MediaInfo first) {
        // getAndSet(true) returns false only on the first call, so `first` is handed out once.
        // Every later source gets the full duration and a 100 ms preparation delay.
        AtomicBoolean used = new AtomicBoolean();
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> used.getAndSet(true) ? new MediaInfo(MusicHarness.DURATION, 100) : first);
    }

    /**
     * Waits only until a player exists, not until it plays, so a misbehaving first source can be
     * observed before preparation ends.
     */
    private void open() {
        h.start("8");
        v = h.video();
        assertTrue(h.waitFor(() -> v.mediaPlayer != null));
    }

    private void play() {
        h.startPlaying();
        v = h.video();
    }

    private String title() {
        return ((TextView) h.view(R.id.mv_title)).getText().toString();
    }

    /**
     * The \D after the code stops -2001 from also matching a longer number such as -20010. For
     * example, "error_code":-2003, matches code -2003.
     */
    private static boolean reported(int code) {
        return MusicHarness.events().stream().anyMatch(e -> e.matches(".*\"error_code\":" + code + "\\D.*"));
    }

    /** Waits until another player plays the same song, and returns the position it got to. */
    private int reopened(AbsMediaPlayer old, String song) {
        // Three conditions must all hold: a player other than `old`, playing, with a position past
        // 0. Together they show a real reopen that has actually advanced.
        assertTrue(h.waitFor(() -> v.isPlaying() && v.mediaPlayer != old && v.getCurrentPosition() > 0));
        assertEquals(song, title());
        return v.getCurrentPosition();
    }

    @Test
    public void prepareTimeoutIsReportedAsMinus2003AndAnotherSongStarts() {
        // A 20 s preparation delay outlasts the prepare watchdog.
        firstSource(new MediaInfo(MusicHarness.DURATION, 20000));
        open();
        String first = title();
        h.skip(12000);
        // No report after 12 s and a report by 15 s place the timeout between those two points.
        assertFalse(reported(-2003));
        h.skip(3000);
        assertTrue(reported(-2003));
        assertTrue(h.waitFor(() -> v.isPlaying()));
        assertNotEquals(first, title());
    }

    @Test
    public void playerErrorOutsideTheKnownCodesIsReportedAsMinus2001() {
        // Raises error what=100, extra=7 one second into the media.
        MediaInfo failing = new MediaInfo(MusicHarness.DURATION, 100);
        failing.scheduleErrorAtOffset(1000, 100, 7);
        firstSource(failing);
        open();
        String first = title();
        assertTrue(h.waitFor(() -> reported(-2001)));
        // The raw code 100 is not passed on; an unknown error is reported as -2001.
        assertFalse(reported(100));
        assertTrue(h.waitFor(() -> v.isPlaying()));
        assertNotEquals(first, title());
    }

    @Test
    public void sourceThePlayerCannotOpenIsReportedAsMinus2001AndASongPlays() {
        firstSource(null); // the device's player refuses an unknown source in setDataSource
        open();
        assertTrue(h.waitFor(() -> reported(-2001)));
        assertTrue(h.waitFor(() -> v.isPlaying()));
    }

    @Test
    public void stalledStreamShowsBufferingThenReconnectsAtTheSamePlace() {
        MediaInfo stalling = new MediaInfo(MusicHarness.DURATION, 100);
        // The stream stalls 2 s in and would stay stalled for 100 s.
        stalling.scheduleBufferUnderrunAtOffset(2000, 100000);
        firstSource(stalling);
        play();
        AbsMediaPlayer old = v.mediaPlayer;
        String song = title();
        // After 10 s the same player is still held and the buffering view is shown, so a stall is
        // waited out at first rather than reopened.
        h.skip(10000);
        assertSame(old, v.mediaPlayer);
        assertEquals(View.VISIBLE, h.view(R.id.buffering_view).getVisibility());
        h.skip(6000);
        // By 16 s another player plays the same song from at least the 2 s point where the stall
        // began.
        assertTrue(reopened(old, song) >= 2000);
    }

    @Test
    public void endWithMoreThanFiveMinutesPlayedAndLeftReconnectsInsteadOfCompleting() {
        // Every source is one hour long, so both the played and the remaining parts can exceed
        // five minutes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3600000, 100));
        play();
        ((MusicMainView) h.view(R.id.music_main_view)).seekTo(600000);
        assertTrue(h.waitFor(() -> v.getCurrentPosition() >= 600000));
        AbsMediaPlayer old = v.mediaPlayer;
        // Completion is triggered by hand at 10 minutes. Ten minutes played and fifty left makes
        // it count as an early end, so the song reopens at 600000 ms or later.
        v.handleCompletion(old);
        assertTrue(reopened(old, title()) >= 600000);
    }

    @Test
    public void tooLowFrameRateSwitchesToTheHardwareDecoderAndReopensTheSource() {
        // The system setting selects decoder 0 before the player is built.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "tv_decoder", 0);
        play();
        assertEquals(0, v.getDecoderType());
        // Lets playback advance, so the resume position checked below is a real one.
        h.run(2500);
        int position = v.getCurrentPosition();
        AbsMediaPlayer old = v.mediaPlayer;
        // The low-frame-rate signal switches to decoder 1 and reopens the same song no earlier
        // than where it was.
        v.onVideoFrameRateTooLow();
        assertEquals(1, v.getDecoderType());
        assertTrue(reopened(old, title()) >= position);
    }

    private void assertSize(int width, int height) {
        // The layout params change asynchronously, so they are polled until they match.
        assertTrue(width + "x" + height, h.waitFor(() -> {
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            return lp.width == width && lp.height == height;
        }));
    }

    @Test
    public void ratioModesSizeTheViewAgainstTheScreen() {
        AtomicReference<ShadowMediaPlayer> device = new AtomicReference<>();
        // Keeps the shadow of the player the activity creates, so the test can set the video size
        // it reports.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> device.set(shadow));
        play();
        // A 720x576 picture, giving an aspect ratio of 5:4.
        ReflectionHelpers.setField(device.get(), "videoWidth", 720);
        ReflectionHelpers.setField(device.get(), "videoHeight", 576);

        v.performClick();
        // After the click, the picture is fitted to the 720-pixel screen height at 5:4: 720 * 720
        // / 576 = 900 wide.
        assertSize(900, 720);
        h.activity.onBackPressed();
        // -1 is MATCH_PARENT for both width and height.
        assertSize(-1, -1);
        v.setRatio(2);
        // Ratio 2 keeps the picture's own 720x576.
        assertSize(720, 576);
        v.setRatio(3);
        // Ratio 3 is 4:3 at full height: 720 * 4 / 3 = 960.
        assertSize(960, 720);
        v.setRatio(4);
        // Ratio 4 takes the whole 1280x720 screen.
        assertSize(1280, 720);
        v.setRatio(9);
        h.run(300);
        // An unknown ratio (9) leaves the previous size in place, even after 300 ms.
        assertSize(1280, 720);
    }
}
