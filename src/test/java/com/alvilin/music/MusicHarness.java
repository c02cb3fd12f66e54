/*
 * Test support that gives each Robolectric test a running MusicServer over a data folder and
 * drives MusicActivity the way the host does. The constructor starts the server, writes its URL
 * into ServerList.VIDEO_DOMAIN, fixes every media source at DURATION, reports Wi-Fi, and clears
 * two static singletons. catalogue and write then fill the folder the server reads, start launches
 * the activity, and run, waitFor and skip advance the main looper. close ends the activity if it
 * is still alive and stops the server.
 */
package com.alvilin.music;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.alvilin.critical.http.ServerList;
import com.alvilin.music.activity.MusicActivity;
import com.alvilin.music.db.AlbumDao;
import com.alvilin.music.db.DatabaseHelper;
import com.alvilin.music.widget.MusicVideoView;
import com.alvilin.server.MusicServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the stand-in music server on a catalogue written into a temporary folder, the
 * device's part (network, media player, surface), and MusicActivity started as the host does.
 */
public class MusicHarness {
    /** Every source plays this long. */
    public static final int DURATION = 240000;

    /**
     * This folder is both the server's root and the place where write puts files, so files written
     * after construction are served too.
     */
    public final File data;
    public final MusicServer server;
    /**
     * Both fields stay null until start runs. close relies on controller being null in that case.
     */
    public ActivityController<MusicActivity> controller;
    public MusicActivity activity;

    public MusicHarness(File data) throws Exception {
        this.data = data;
        server = MusicServer.start(data);
        ServerList.VIDEO_DOMAIN = server.url();
        // Each source reports DURATION ms of length after 100 ms of preparing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        network(ConnectivityManager.TYPE_WIFI);
        // the dao and its helper are process-wide singletons; each test has a new application and database
        Field instance = AlbumDao.class.getDeclaredField("instance");
        // Field.set with a null receiver writes the static field, and setAccessible lets it write
        // a field that is not public.
        instance.setAccessible(true);
        instance.set(null, null);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
    }

    /**
     * Writes category 8: one song label per "id:count" in that order, then the liked entry.
     */
    public MusicHarness catalogue(String... labels) throws IOException {
        // The JSON is built without escaping, so ids must not contain quotes or backslashes. Each
        // item ends with a comma, and the liked entry appended last closes the array.
        StringBuilder list = new StringBuilder("{\"category_name\": \"Test videos\", \"items\": [");
        for (int i = 0; i < labels.length; i++) {
            // Each label must be "id:count". A label with no colon throws
            // ArrayIndexOutOfBoundsException, and a count that is not a number throws
            // NumberFormatException.
            String id = labels[i].split(":")[0];
            int count = Integer.parseInt(labels[i].split(":")[1]);
            list.append("{\"_id\": \"").append(id).append("\", \"title\": \"").append(id.toUpperCase())
                    .append("\", \"num\": ").append(i + 1).append(", \"url\": \"api/v2/songs/").append(id)
                    .append("\", \"category\": 8},");
            // A label's songs are JSON objects separated by newlines, not an array. For example,
            // "pop:2" writes pop-1 and pop-2, their empty media files, and api/v2/songs/pop, and
            // the label gets num 1 and title "POP".
            StringBuilder songs = new StringBuilder();
            for (int n = 1; n <= count; n++) {
                songs.append("{\"_id\": \"").append(id).append('-').append(n).append("\", \"title\": \"")
                        .append(id).append(" song ").append(n).append("\", \"artist\": [\"Singer ").append(n)
                        .append("\"], \"source\": \"media/").append(id).append('-').append(n)
                        .append(".mp4\", \"site\": \"sample\", \"poster\": \"covers/c.png\", \"definition\": 2}\n");
                write("media/" + id + "-" + n + ".mp4", "");
            }
            write("api/v2/songs/" + id, songs.toString());
        }
        // Every song points at this one 16x9 cover, which is black in columns 0 to 7 and white in
        // columns 8 to 15.
        Bitmap cover = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.BLACK);
        for (int x = 8; x < 16; x++) {
            for (int y = 0; y < 9; y++) {
                cover.setPixel(x, y, Color.WHITE);
            }
        }
        File coverFile = new File(data, "covers/c.png");
        coverFile.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(coverFile)) {
            cover.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The liked entry carries action "like" instead of a url, and num 99 places it after the
        // song labels.
        list.append("{\"_id\": \"liked\", \"title\": \"Liked\", \"num\": 99, \"action\": \"like\"}]}");
        write("api/v2/label/8", list.toString());
        return this;
    }

    public void write(String path, String content) throws IOException {
        File file = new File(data, path);
        file.getParentFile().mkdirs();
        // Parent folders are created as needed, and an existing file is overwritten.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    public void network(int type) {
        // Replaces the active network, so a test can switch between Wi-Fi and mobile while the
        // activity runs.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Creates MusicActivity with the category extra (none when null), creates the video surface,
     * then starts and shows it.
     */
    public MusicActivity start(String category) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicActivity.class);
        if (category != null) {
            intent.putExtra("intent.extra.MUSIC_CATEGORY", category);
        }
        controller = Robolectric.buildActivity(MusicActivity.class, intent).create();
        activity = controller.get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view(R.id.music_videoview))
                .getFakeSurfaceHolder();
        // Iterates over a copy of the callbacks, so one that changes the list does not break the
        // loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        controller.start().postCreate(null).resume().visible();
        return activity;
    }

    /** Starts the activity and waits until a song plays. */
    public MusicActivity startPlaying() {
        start("8");
        // Fails with an AssertionError when playback has not begun within waitFor's 10 simulated
        // seconds.
        if (!waitFor(() -> video().isPlaying())) {
            throw new AssertionError("no song started");
        }
        return activity;
    }

    /**
     * Lets simulated time run with the clock, so the app's own threads (HTTP, URL resolving, the
     * player thread) keep pace.
     */
    public void run(long millis) {
        // Works in 50 ms steps and rounds up. For example, run(120) covers t = 0, 50 and 100,
        // which is 150 ms of both real and simulated time.
        for (long t = 0; t < millis; t += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs until the condition holds, at most 10 simulated seconds. */
    public boolean waitFor(BooleanSupplier condition) {
        // Checks up to 200 times with 50 ms between checks, then makes one last check after the
        // final step. That is 201 checks over 10 simulated seconds.
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            run(50);
        }
        return condition.getAsBoolean();
    }

    /** Advances simulated time at once, for waits with no network in them. */
    public void skip(long millis) {
        // Each 500 ms step is followed by run(50), so simulated time moves 550 ms per step. For
        // example, skip(1000) takes two steps, which is 1100 simulated ms for only 100 real ms.
        for (long t = 0; t < millis; t += 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            run(50);
        }
    }

    /**
     * The cast is unchecked, so a wrong type shows up as a ClassCastException where the result is
     * assigned.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    public MusicVideoView video() {
        return view(R.id.music_videoview);
    }

    /** The usage events that reached the host, as logged by its proxy. */
    public static List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AlvilinSettingProxy")) {
            events.add(item.msg);
        }
        return events;
    }

    public void close() {
        // Skips the lifecycle when start never ran or the activity is already destroyed, so it is
        // never destroyed twice.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }
}
