/*
 * Drives PlaybackStatistics against a clock the test sets by hand. setUp installs an
 * AlvilinSettingProxy whose currentTimeMillis returns now, and tearDown clears it. Each test then
 * moves now between calls and reads the events the proxy logged, parsing each as the JSON that
 * starts at its first '{'. Together the tests cover the label timing, the video session, and the
 * module session.
 */
package com.alvilin.music.a;

import static org.junit.Assert.assertEquals;

import com.alvilin.module.proxy.AlvilinSettingProxy;
import com.alvilin.music.model.Song;
import com.alvilin.music.model.SongPlaylist;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackStatisticsTest {
    /** The host's clock, set by the test. */
    private static long now;
    /**
     * JUnit builds a new test instance for each test method, so every test starts with fresh
     * statistics.
     */
    private final PlaybackStatistics stats = new PlaybackStatistics();

    @Before
    public void setUp() throws Exception {
        // Writes the proxy's static instance field through reflection, so PlaybackStatistics reads
        // this clock.
        setProxy(new AlvilinSettingProxy() {
            @Override
            public long currentTimeMillis() {
                return now;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        setProxy(null);
    }

    private static void setProxy(AlvilinSettingProxy proxy) throws Exception {
        Field instance = AlvilinSettingProxy.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, proxy);
    }

    private static List<JSONObject> events() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AlvilinSettingProxy")) {
            // A logged message with no '{' makes indexOf return -1, and substring(-1) then throws.
            events.add(new JSONObject(item.msg.substring(item.msg.indexOf('{'))));
        }
        return events;
    }

    private static SongPlaylist label(String id) {
        SongPlaylist l = new SongPlaylist();
        l.listId = id;
        l.listName = id.toUpperCase();
        return l;
    }

    @Test
    public void labelDurationLeavesOutTheTimedSpans() throws Exception {
        SongPlaylist pop = label("pop");
        SongPlaylist rock = label("rock");
        // The label is entered at 1000 and left at 11000. Timing runs from 3000 to 7000; the
        // resume at 5000 and the pause at 7500 change nothing. A second span runs from 8000 to
        // 9000. Calls naming rock, and the second leave, produce no event.
        now = 1000;
        stats.enterLabel(pop);
        now = 3000;
        stats.resumeLabelTiming(pop);
        now = 5000;
        stats.resumeLabelTiming(pop); // already timing: the span keeps its start
        stats.pauseLabelTiming(rock);
        now = 7000;
        stats.pauseLabelTiming(pop);
        now = 7500;
        stats.pauseLabelTiming(pop); // not timing: nothing added
        now = 8000;
        stats.resumeLabelTiming(pop);
        now = 9000;
        stats.pauseLabelTiming(pop);
        now = 11000;
        stats.leaveLabel(rock);
        stats.leaveLabel(pop);
        stats.leaveLabel(pop);

        List<JSONObject> events = events();
        assertEquals(1, events.size());
        JSONObject e = events.get(0);
        assertEquals("label_duration", e.getString("event"));
        assertEquals("pop", e.getString("label_id"));
        assertEquals("POP", e.getString("label_title"));
        // 10000 ms in the label less 4000 + 1000 ms timed
        assertEquals(5000, e.getLong("duration"));
    }

    @Test
    public void videoEventsForAnotherSongAreDropped() throws Exception {
        Song a = new Song();
        a.songId = "a";
        a.playUrl = "media/a.mp4";
        Song b = new Song();
        b.songId = "b";
        now = 1000;
        // The session id is the song id followed by the start time, which gives "a1000" for all
        // four events.
        stats.startVideoSession(a, 1);
        now = 2000;
        // Every call for b is dropped because the open session belongs to a.
        stats.reportVideoPrepared(b, 100);
        stats.reportVideoError(b, 1);
        HashMap extras = new HashMap();
        extras.put("session_type", "video_play");
        stats.addVideoSessionParams(b, extras);
        stats.endVideoSession(b);
        stats.reportVideoPrepared(a, 240000);
        stats.addVideoSessionParams(a, extras);
        stats.endVideoSession(a);

        List<JSONObject> events = events();
        assertEquals(4, events.size());
        assertEquals("event_session_start", events.get(0).getString("event_type"));
        assertEquals("prepared", events.get(1).getString("event_type"));
        assertEquals(240000, events.get(1).getInt("program_duration"));
        assertEquals("media/a.mp4", events.get(2).getString("program_url"));
        assertEquals("event_session_end", events.get(3).getString("event_type"));
        for (JSONObject e : events) {
            assertEquals("a1000", e.getString("session_id"));
        }
    }

    @Test
    public void moduleSessionIsSentOnceAtTheEnd() throws Exception {
        // Ending before any start sends nothing, and so does starting. Only the first end after a
        // start sends the event, and it is stamped with the start time, 1000, not the end time.
        stats.endSession();
        now = 1000;
        stats.startSession();
        assertEquals(0, events().size());
        now = 9000;
        stats.endSession();
        stats.endSession();

        List<JSONObject> events = events();
        assertEquals(1, events.size());
        assertEquals("module", events.get(0).getString("event"));
        assertEquals("music_module1000", events.get(0).getString("session_id"));
        assertEquals(1000, events.get(0).getLong("time_stamp"));
    }
}
