/*
 * Drives MusicMainView inside a MusicHarness activity that plays a one-category catalogue. It
 * checks that the view declines centre, right and up keys unless it is in full screen with a song
 * loaded. It also checks that seekTo pulls a target near the end of a song back. setUp starts
 * playback and lets position polls run, so the song's length is known before any seek, and
 * tearDown closes the harness after each test.
 */
package com.alvilin.music.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import com.alvilin.music.MusicHarness;
import com.alvilin.music.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** MusicMainView's rules: which keys it takes, and where it lets a seek land. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class MusicMainViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MusicHarness h;
    private MusicMainView main;
    private MusicVideoView v;

    @Before
    public void setUp() throws Exception {
        h = new MusicHarness(folder.getRoot()).catalogue("pop:2");
        h.startPlaying();
        h.run(1500); // the view has learnt the song's length from the position polls
        main = h.view(R.id.music_main_view);
        v = h.video();
    }

    @After
    public void tearDown() {
        h.close();
    }

    /**
     * Calls onKeyDown directly, skipping focus routing, so the return value is MusicMainView's own
     * verdict on the key.
     */
    private boolean down(int keyCode) {
        return main.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /**
     * A key left alone must return false and leave no trace: after 200 ms no centre overlay or
     * volume view is visible, and playback is not paused.
     */
    private void assertKeysLeftAlone() {
        for (int key : new int[] {KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP}) {
            assertFalse("key " + key, down(key));
        }
        // Lets delayed UI work run, so an overlay posted later would already show.
        h.run(200);
        assertNotEquals(View.VISIBLE, h.view(R.id.overlay_center).getVisibility());
        assertNotEquals(View.VISIBLE, h.view(R.id.volume_view).getVisibility());
        assertFalse(v.isPaused());
    }

    @Test
    public void keysAreTakenOnlyInFullScreenWithASongPlayingOrPaused() {
        // Not in full screen yet, so the keys are declined even while the song plays.
        assertKeysLeftAlone();
        assertTrue(v.isPlaying());

        // Enter on the focused video area opens full screen
        View area = h.view(R.id.video_layout);
        assertTrue(area.requestFocus());
        assertTrue(h.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertTrue(main.isFullScreen());

        // Stopping is asynchronous, hence the wait. Afterwards the view is still full screen but
        // has no playable song, so the keys must pass through again.
        main.stopVideo();
        assertTrue(h.waitFor(() -> !v.isPlayable()));
        assertKeysLeftAlone();
        assertFalse(v.isPlaying());
    }

    @Test
    public void seekToNeverLandsWithinTenSecondsOfTheEnd() {
        // Pausing first keeps the position from moving on before the clamped seek target is
        // checked.
        main.togglePlayPause();
        assertTrue(h.waitFor(() -> v.isPaused()));
        // A target 5 s before the end lies inside the last 10 s, so the expected landing is
        // DURATION - 10000.
        main.seekTo(MusicHarness.DURATION - 5000);
        assertTrue(h.waitFor(() -> v.mediaPlayer.getCurrentPosition() == MusicHarness.DURATION - 10000));
    }
}
