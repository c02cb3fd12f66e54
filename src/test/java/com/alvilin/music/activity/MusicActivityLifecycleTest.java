/*
 * Drives the activity through pause, resume, stop, start, finish and destroy with the harness's
 * Robolectric controller. It checks that playback stops and restarts, that releasing prints no
 * exception, and that the label_duration event is sent only once. It also checks that nothing
 * reports events after the activity is destroyed.
 */
package com.alvilin.music.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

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

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Pause, resume, stop and a release that runs once from finish and onDestroy. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class MusicActivityLifecycleTest {
    /**
     * A fresh root for each test's harness, deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MusicHarness h;

    @Before
    public void setUp() throws Exception {
        // One label, pop, with three songs.
        h = new MusicHarness(folder.getRoot()).catalogue("pop:3");
    }

    @After
    public void tearDown() {
        h.close();
    }

    /**
     * The event name is matched with its quotes, so a longer name that merely contains it is not
     * counted.
     */
    private static long count(String event) {
        return MusicHarness.events().stream().filter(e -> e.contains("\"" + event + "\"")).count();
    }

    @Test
    public void pauseResumesStopReleasesRestartPlaysAndFinishWithDestroyReleasesOnce() {
        h.startPlaying();
        h.run(1000);
        // Kept so the test can check that resuming plays the same song.
        String song = ((TextView) h.view(R.id.mv_title)).getText().toString();

        h.controller.pause();
        assertTrue(h.waitFor(() -> h.video().isPaused()));
        h.controller.resume();
        assertTrue(h.waitFor(() -> h.video().isPlaying()));
        assertEquals(song, ((TextView) h.view(R.id.mv_title)).getText().toString());

        // After stop the player reports neither playable nor any duration; the 1500 ms run checks
        // that nothing restarts it on its own.
        h.controller.pause().stop();
        assertTrue(h.waitFor(() -> !h.video().isPlayable() && h.video().getDuration() == 0));
        h.run(1500);
        assertFalse(h.video().isPlaying());
        h.controller.start().resume();
        assertTrue(h.waitFor(() -> h.video().isPlaying()));

        // System.err is captured during finish and destroy and restored in finally, so a failing
        // call can't leave it redirected.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            h.activity.finish();
            h.controller.pause().stop().destroy();
        } finally {
            System.setErr(err);
        }
        assertFalse(printed.toString(), printed.toString().contains("Exception"));
        assertTrue(h.activity.isDestroyed());
        // Finish and onDestroy both happen, yet the label's duration is reported once.
        assertEquals(1, count("label_duration"));
        // A further 1500 ms adds no events, so nothing scheduled is left reporting.
        int events = MusicHarness.events().size();
        h.run(1500);
        assertEquals(events, MusicHarness.events().size());
        assertFalse(h.video().isPlayable());
    }
}
