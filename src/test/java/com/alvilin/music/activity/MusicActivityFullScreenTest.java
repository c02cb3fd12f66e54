/*
 * Robolectric tests for full screen on a 1280x720 television configuration. Each test starts
 * playback through MusicHarness, lets it run, and clicks the video to enter full screen. It then
 * feeds remote keys or touch gestures through the activity's own dispatch methods and checks the
 * seek bar, the overlay text, the music stream volume and which views are visible. The press and
 * swipe helpers both end by advancing the harness clock, so work posted by the handlers has run
 * before the assertions read the views.
 */
package com.alvilin.music.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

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

/** Full screen entered from the video, driven by the remote's keys, left with Back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class MusicActivityFullScreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MusicHarness h;

    @Before
    public void setUp() throws Exception {
        // Gives the harness a catalogue of one label, pop, with three songs.
        h = new MusicHarness(folder.getRoot()).catalogue("pop:3");
    }

    @After
    public void tearDown() {
        // Runs after every test, including a failed one, so no harness is left open.
        h.close();
    }

    /** A key pressed and released on the remote, as the host's window hands it to the activity. */
    private void press(int keyCode) {
        // Down and then up, as the remote sends them, so a handler that acts on either edge sees a
        // whole press.
        h.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        h.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // Advances the harness by 100 ms, so anything the key handler posted has run before the
        // caller asserts.
        h.run(100);
    }

    /** The seek bar's position as the overlay shows it, "mm:ss". */
    private static String time(SeekBar bar) {
        // Turns the bar's fraction of its max into seconds of MusicHarness.DURATION, computed in
        // long so the product can't overflow int; for example, a 60000 ms song at progress 500 of
        // 1000 gives 30 seconds.
        int seconds = (int) ((long) MusicHarness.DURATION * bar.getProgress() / bar.getMax() / 1000);
        // 95 seconds gives "01:35"; minutes past 99 simply widen the field.
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    @Test
    public void videoClickGoesFullScreenWhereKeysToggleSeekAndSetVolumeAndBackLeaves() {
        // The 1500 ms run lets the seek bar learn the song's length before it is read.
        MusicActivity activity = h.startPlaying();
        h.run(1500);
        MusicMainView main = h.view(R.id.music_main_view);
        SeekBar bar = h.view(R.id.music_seekbar);
        TextView target = h.view(R.id.load_text);
        View volume = h.view(R.id.volume_view);
        AudioManager audio = activity.getSystemService(AudioManager.class);

        // Clicking the video enters full screen, which hides the label grid.
        h.video().performClick();
        assertTrue(main.isFullScreen());
        assertEquals(View.GONE, h.view(R.id.music_categories).getVisibility());

        // Centre and Enter both toggle play, so one key pauses and the other resumes.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(h.waitFor(() -> h.video().isPaused()));
        press(KeyEvent.KEYCODE_ENTER);
        assertTrue(h.waitFor(() -> h.video().isPlaying()));

        // Right moves the bar forward and shows the centre overlay with "Forward to" and the new
        // time, which time() computes from the bar.
        int start = bar.getProgress();
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        int forward = bar.getProgress();
        assertTrue(forward > start);
        assertEquals(View.VISIBLE, h.view(R.id.overlay_center).getVisibility());
        assertEquals("Forward to " + time(bar), target.getText().toString());
        // Left moves the bar back and changes the text to "Back to".
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(bar.getProgress() < forward);
        assertEquals("Back to " + time(bar), target.getText().toString());

        // Up raises the music stream by exactly one step and shows the volume view.
        int level = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(View.VISIBLE, volume.getVisibility());
        assertEquals(level + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Counting the 100 ms inside press, the view is still shown 4.1 s after the key and hidden
        // by 5.6 s.
        h.skip(4000);
        assertEquals(View.VISIBLE, volume.getVisibility());
        h.skip(1500);
        assertNotEquals(View.VISIBLE, volume.getVisibility());
        // Down shows the view again and returns the volume to its starting level.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(View.VISIBLE, volume.getVisibility());
        assertEquals(level, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // In full screen, Back only leaves full screen: the activity keeps running and the grid
        // comes back.
        activity.onBackPressed();
        assertFalse(main.isFullScreen());
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, h.view(R.id.music_categories).getVisibility());
    }

    /** A finger put down at (x1, y1), moved to (x2, y2) over the given time and lifted. */
    private void swipe(float x1, float y1, float x2, float y2, long millis) {
        // Every event carries the same down time, so all of them belong to one gesture.
        long down = SystemClock.uptimeMillis();
        h.activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // Five evenly spaced moves give a gesture detector both a distance and a speed; swipe(300,
        // 360, 700, 360, 100) moves to x 380, 460, 540, 620 and 700, one every 20 ms.
        for (int i = 1; i <= 5; i++) {
            h.activity.dispatchTouchEvent(MotionEvent.obtain(down, down + millis * i / 5, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
        }
        h.activity.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, x2, y2, 0));
        // The 400 ms run lets the gesture's effects settle before the caller checks them.
        h.run(400);
    }

    @Test
    public void inFullScreenTapsToggleControlsFlingSeeksAndDragStepsVolume() {
        MusicActivity activity = h.startPlaying();
        h.run(1500);
        h.video().performClick();
        View controls = h.view(R.id.music_bottom);
        AudioManager audio = activity.getSystemService(AudioManager.class);

        // A swipe of zero distance is a tap: the first shows the bottom controls and the second
        // hides them.
        swipe(640, 360, 640, 360, 50);
        assertEquals(View.VISIBLE, controls.getVisibility());
        swipe(640, 360, 640, 360, 50);
        assertEquals(View.GONE, controls.getVisibility());

        // A quick 400-pixel swipe to the right seeks at least 15 seconds ahead.
        int position = h.video().getCurrentPosition();
        swipe(300, 360, 700, 360, 100);
        assertTrue(h.waitFor(() -> h.video().getCurrentPosition() >= position + 15000));

        // A slow upward drag of 200 pixels (y falls from 600 to 400) raises the volume by one step
        // and shows the volume view.
        int level = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        swipe(640, 600, 640, 400, 500);
        assertEquals(level + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, h.view(R.id.volume_view).getVisibility());
    }
}
