package com.alvilin.music.base.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.alvilin.music.MusicHarness;
import com.alvilin.music.R;
import com.alvilin.music.widget.MusicMainView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The full-screen seek bar's key step: accelerating while held, restored on release. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class ProgressSeekBarTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MusicHarness h;
    private SeekBar bar;

    @Before
    public void setUp() throws Exception {
        h = new MusicHarness(folder.getRoot()).catalogue("pop:2");
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** Plays songs of this length in full screen, once the bar has learnt the length. */
    private void fullScreenOn(int duration) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, 100));
        h.startPlaying();
        h.run(1500);
        h.video().performClick();
        bar = h.view(R.id.music_seekbar);
    }

    /** Right pressed (repeat counts the auto-repeats of a held key); returns how far the bar moved. */
    private int right(int repeat) {
        int before = bar.getProgress();
        h.activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, repeat));
        return bar.getProgress() - before;
    }

    private void release() {
        h.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    @Test
    public void everyFifthPressRaisesTheStepUpToFiveTimesAndReleaseRestoresIt() {
        fullScreenOn(1500000); // 25 minutes: the default step is 15000000 / 1500000 = 10
        for (int press = 0; press < 27; press++) {
            assertEquals("press " + (press + 1), 10 * Math.min(press / 5 + 1, 5), right(press));
        }
        release();
        assertEquals(10, right(0));
    }

    @Test
    public void songOfTwoMinutesOrLessKeepsItsStepAfterARelease() {
        fullScreenOn(100000); // no default step of its own: the bar keeps the one it has
        int step = right(0);
        assertTrue(step > 0);
        release();
        assertEquals(step, right(0));
    }

    @Test
    public void barsFollowAndSeekAnHourLongSongPastThirtyFiveMinutes() {
        fullScreenOn(3600000);
        MusicMainView main = h.view(R.id.music_main_view);
        main.seekTo(2400000);
        assertTrue(h.waitFor(() -> h.video().getCurrentPosition() >= 2400000));
        h.run(1500);
        int progress = ((ProgressBar) h.view(R.id.music_processbar)).getProgress();
        assertTrue("progress " + progress, progress >= 667 && progress < 680);
        assertEquals(progress, bar.getProgress(), 1);
        // a drag to three quarters seeks there half a second later
        main.onProgressChanged(bar, 750, true);
        h.run(1000);
        assertTrue(h.waitFor(() -> h.video().getCurrentPosition() >= 2700000));
    }
}
