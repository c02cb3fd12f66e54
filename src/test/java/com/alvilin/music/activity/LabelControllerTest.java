/*
 * Tests LabelController against a MusicServer that serves a TemporaryFolder. The listener adds
 * every body it delivers to answers. The tests cover caching with a 304 on an unchanged stamp,
 * falling back to the cache and then the bundled label_list asset when the server is unreachable,
 * a 2 s timeout, and page caching. Answers are awaited in real time while the main looper idles,
 * and timeouts are driven in simulated time through passTime.
 */
package com.alvilin.music.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alvilin.base.setting.ApplicationInfo;
import com.alvilin.base.util.StringUtil;
import com.alvilin.critical.http.ServerList;
import com.alvilin.music.a.LabelController;
import com.alvilin.music.a.LabelJsonParser;
import com.alvilin.music.model.SongPlaylist;
import com.alvilin.server.MusicServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LabelControllerTest {
    /**
     * V1 and V2 differ only in category_name, so each answer shows which body the server or the
     * cache supplied.
     */
    private static final String V1 = "{\"category_name\": \"v1\", \"items\": [{\"_id\": \"a\", \"title\": \"A\", \"url\": \"u\"}]}";
    private static final String V2 = "{\"category_name\": \"v2\", \"items\": [{\"_id\": \"a\", \"title\": \"A\", \"url\": \"u\"}]}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MusicServer server;
    private MusicActivity activity;
    private final LabelController controller = new LabelController();
    /**
     * A synchronized list, because the test thread reads it while the listener adds to it.
     */
    private final List<Object> answers = Collections.synchronizedList(new ArrayList<>());
    private String deadUrl;
    private ServerSocket silent;

    @Before
    public void setUp() throws Exception {
        server = MusicServer.start(folder.getRoot());
        ServerList.VIDEO_DOMAIN = server.url();
        // Binds a free loopback port and closes it at once, so deadUrl points at a port where the
        // connection should be refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            deadUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
        // The activity is never created. It only supplies a context, assets, a private dir and
        // preferences.
        activity = Robolectric.buildActivity(MusicActivity.class).get();
        ApplicationInfo.sContext = activity.getApplicationContext();
        controller.setListener((tag, data) -> answers.add(data));
        // Every test starts with V1 on the server at the category 8 path.
        write("api/v2/label/8", V1);
    }

    @After
    public void tearDown() throws Exception {
        // The listener is cleared before release, so a late delivery does not reach answers.
        controller.setListener(null);
        controller.release();
        server.stop();
        if (silent != null) {
            silent.close();
        }
    }

    private File write(String path, String content) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String asset() throws Exception {
        return StringUtil.getStringFromInputStream(activity.getAssets().open("label_list"));
    }

    /** Waits (real time, main looper idled, simulated time not moved) for the n-th answer. */
    private Object answer(int n) throws Exception {
        // Polls for up to 250 × 20 ms, which is 5 s of real time. The assert also fails when more
        // than n answers have arrived.
        for (int i = 0; i < 250 && answers.size() < n; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(n, answers.size());
        return answers.get(n - 1);
    }

    /** Waits until the worker has stored the cache of key (and, for the label list, its stamp). */
    private void awaitCached(String key) throws Exception {
        // The cache is a file named after the key in the "music" dir. For label_list, the stamp in
        // music_pref must exist too. After 5 s the wait gives up without failing.
        File file = new File(activity.getDir("music", Context.MODE_PRIVATE), key);
        for (int i = 0; i < 250 && !(file.exists() && (!key.equals("label_list") || activity
                .getSharedPreferences("music_pref", Context.MODE_PRIVATE).getString(key, null) != null)); i++) {
            Thread.sleep(20);
        }
    }

    private void loadLabel() {
        controller.loadLabel(new MusicActivity.RequestTag(activity, "8"));
    }

    private void passTime(long millis) {
        // Moves only simulated time, which is what the controller's timeouts follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void goodBodyIsCachedAndItsStampMakesA304DeliverTheCache() throws Exception {
        File label = new File(folder.getRoot(), "api/v2/label/8");
        loadLabel();
        assertEquals(V1, answer(1));
        awaitCached("label_list");

        // v2 on the server with v1's time: a plain request gets v2, the cached stamp gets 304
        long stamp = label.lastModified();
        write("api/v2/label/8", V2);
        // Restores v1's modification time on the changed file, so the stamp the controller sends
        // still matches.
        assertTrue(label.setLastModified(stamp));
        loadLabel();
        // The 304 means the answer comes from the cache, so it is V1 even though the server now
        // holds V2.
        assertEquals(V1, answer(2));

        // without the cache file no stamp is sent
        assertTrue(new File(activity.getDir("music", Context.MODE_PRIVATE), "label_list").delete());
        loadLabel();
        assertEquals(V2, answer(3));
    }

    @Test
    public void failedRequestFallsBackToCacheThenAssetOnce() throws Exception {
        ServerList.VIDEO_DOMAIN = deadUrl;
        loadLabel();
        // With no cache yet, the bundled asset answers. The 3000 ms that follow show that no
        // second answer, for example from the timeout, is delivered.
        assertEquals(asset(), answer(1));
        passTime(3000);
        assertEquals(1, answers.size());

        ServerList.VIDEO_DOMAIN = server.url();
        loadLabel();
        assertEquals(V1, answer(2));
        awaitCached("label_list");
        ServerList.VIDEO_DOMAIN = deadUrl;
        loadLabel();
        // Once the cache exists, a failed request delivers the cached V1 instead of the asset.
        assertEquals(V1, answer(3));
        passTime(3000);
        assertEquals(3, answers.size());
    }

    @Test
    public void noAnswerWithinTwoSecondsOrNoRequestDeliversLocalContentOnce() throws Exception {
        // a server that takes the connection and never answers
        silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        ServerList.VIDEO_DOMAIN = "http://127.0.0.1:" + silent.getLocalPort() + "/";
        loadLabel();
        // The real sleep lets the connection open. At 1900 simulated ms nothing has arrived, and
        // the next 200 ms cross the 2 s limit, so the asset is delivered.
        Thread.sleep(300);
        passTime(1900);
        assertEquals(0, answers.size());
        passTime(200);
        assertEquals(asset(), answer(1));
        passTime(3000);
        assertEquals(1, answers.size());

        // a request that cannot be sent is answered at once, and the timeout is dropped
        ServerList.VIDEO_DOMAIN = "ftp://127.0.0.1/";
        loadLabel();
        // The count is checked without waiting, so the answer must be delivered during the
        // loadLabel call itself.
        assertEquals(2, answers.size());
        assertEquals(asset(), answers.get(1));
        passTime(3000);
        assertEquals(2, answers.size());
    }

    @Test
    public void onlyTheFirstPageIsCachedAndALaterPageAnswersEmptyOffline() throws Exception {
        // page_size 2 splits the three songs into a first page with pop-1 and pop-2 and a second
        // page with pop-3.
        activity.getSharedPreferences("online_params", Context.MODE_PRIVATE).edit()
                .putString("music_config", "{\"page_size\": 2}").commit();
        StringBuilder songs = new StringBuilder();
        for (int i = 1; i <= 3; i++) {
            songs.append("{\"_id\": \"pop-").append(i).append("\", \"source\": \"media/pop-").append(i)
                    .append(".mp4\", \"site\": \"s\"}\n");
        }
        write("api/v2/songs/pop", songs.toString());
        SongPlaylist album = album();
        controller.loadAlbumPage(new MusicActivity.RequestTag(activity, album, true));
        String first = (String) answer(1);
        awaitCached("pop");
        assertTrue(first, first.contains("pop-2") && !first.contains("pop-3"));
        // Merging the first page into the album makes the next request, with first set to false,
        // fetch the following page.
        album.merge(LabelJsonParser.parseAlbumPage(first, album));
        controller.loadAlbumPage(new MusicActivity.RequestTag(activity, album, false));
        assertTrue(((String) answer(2)).contains("pop-3"));

        ServerList.VIDEO_DOMAIN = deadUrl;
        // Offline, a fresh album's first page comes from the cache, but the later page has no
        // cache and answers the empty string.
        controller.loadAlbumPage(new MusicActivity.RequestTag(activity, album(), true));
        assertEquals(first, answer(3));
        controller.loadAlbumPage(new MusicActivity.RequestTag(activity, album, false));
        assertEquals("", answer(4));
    }

    private static SongPlaylist album() {
        SongPlaylist album = new SongPlaylist();
        album.listId = "pop";
        album.listName = "Pop";
        album.url = "api/v2/songs/pop";
        return album;
    }
}
