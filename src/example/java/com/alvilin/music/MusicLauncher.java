/*
 * Runs MusicActivity for one session inside Robolectric and prints what the screen ends up
 * showing. launch starts MusicServer on the data folder and writes its URL into
 * ServerList.VIDEO_DOMAIN before any activity exists. It then fakes the active network and the
 * media player's timing, creates the activity, fires the surface callbacks, and resumes it. Next
 * it steps the main looper in step with real time. After the run, print reads the visible views
 * and the proxy's log, and screenshot renders the decor view into a PNG.
 */
package com.alvilin.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.alvilin.critical.http.ServerList;
import com.alvilin.music.activity.MusicActivity;
import com.alvilin.music.widget.MusicCategoryAdapter;
import com.alvilin.music.widget.MusicGridView;
import com.alvilin.music.widget.MusicVideoView;
import com.alvilin.server.MusicServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Starts the module the way the host does, with Robolectric as the device: a 1280x720 TV, a
 * Wi-Fi network (mobile with -Dmusic.mobile=true), a media player that knows every source, and
 * the stand-in music server on -Dmusic.data (default stubs/data). It launches MusicActivity with
 * -Dmusic.category (default 8), lets it run for -Dmusic.seconds (default 15) and prints what the
 * screen shows; the screenshot goes to target/music-screen.png.
 *
 *   mvn -B -q test -Dtest=MusicLauncher [-Dmusic.category=8] [-Dmusic.data=stubs/data] [-Dmusic.seconds=15]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicLauncher {

    @Test
    public void launch() throws Exception {
        // music.data is resolved against the working directory. Integer.getInteger falls back to
        // 15 when the property is missing or not a number, and Boolean.getBoolean is true only for
        // the string "true", ignoring case.
        File data = new File(System.getProperty("music.data", "stubs/data"));
        int seconds = Integer.getInteger("music.seconds", 15);
        boolean mobile = Boolean.getBoolean("music.mobile");
        MusicServer server = MusicServer.start(data);
        ServerList.VIDEO_DOMAIN = server.url();
        System.out.println("music server " + server.url() + " on " + data.getAbsolutePath());

        Application app = RuntimeEnvironment.getApplication();
        // Replaces the shadow connectivity manager's active network with one connected, available
        // network of subtype 0, whose type follows the mobile flag.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        mobile ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
        // every source plays for 4 minutes after 300 ms of preparing
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(240000, 300));
        // frames wait for the clock: otherwise each frame that a running marquee asks for moves the
        // clock on at once, and a long title would push the song minutes ahead
        ShadowChoreographer.setPaused(true);

        // The category travels as a String extra, so "8" and not the int 8.
        Intent intent = new Intent(app, MusicActivity.class)
                .putExtra("intent.extra.MUSIC_CATEGORY", System.getProperty("music.category", "8"));
        // Only onCreate runs here, because the surface callbacks it registers are invoked by hand
        // below before the activity starts and resumes.
        ActivityController<MusicActivity> controller = Robolectric.buildActivity(MusicActivity.class, intent).create();
        Activity activity = controller.get();
        SurfaceView surface = activity.findViewById(R.id.music_videoview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback that adds or removes callbacks cannot break the loop
        // with a ConcurrentModificationException.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // visible() attaches and lays out the window, which gives the decor view the non-zero size
        // that screenshot needs.
        controller.start().postCreate(null).resume().visible();

        // simulated time runs with the clock, so the app's own threads keep pace
        for (int i = 0; i < seconds * 10; i++) {
            // Each step sleeps 100 ms of wall time and then idles 100 ms of simulated time. For
            // example, seconds = 15 gives 150 steps, which is 15 simulated seconds and at least 15
            // real ones.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        print(activity);
        screenshot(activity.getWindow().getDecorView(), new File("target/music-screen.png"));
        activity.finish();
        // The server is stopped only after the printout and the screenshot, so nothing the run
        // still reads loses its source.
        server.stop();
    }

    /**
     * Prints the grid's labels, marking the checked position with [x] and skipping the list when
     * the grid has no adapter. The state reads isPlaying first, then isPaused, and otherwise
     * reports "not playing". The warning dialog counts as shown when a fragment tagged
     * "MusicActivity" exists. The events are every log line under the proxy's tag.
     */
    private static void print(Activity activity) {
        System.out.println("title: " + text(activity, R.id.title));
        MusicGridView grid = activity.findViewById(R.id.music_categories);
        MusicCategoryAdapter labels = (MusicCategoryAdapter) grid.getAdapter();
        for (int i = 0; labels != null && i < labels.getCount(); i++) {
            System.out.println((i == grid.getCheckedPosition() ? " [x] " : " [ ] ")
                    + labels.getCategoryAt(i).listName);
        }
        MusicVideoView video = activity.findViewById(R.id.music_videoview);
        System.out.println("song: " + text(activity, R.id.mv_title) + " / " + text(activity, R.id.singer_name)
                + " / " + text(activity, R.id.music_source));
        System.out.println("state: " + (video.isPlaying() ? "playing" : video.isPaused() ? "paused" : "not playing")
                + " " + text(activity, R.id.music_position) + " of " + text(activity, R.id.music_duration));
        View load = activity.findViewById(R.id.music_load_layout);
        System.out.println("load view: " + (load.getVisibility() == View.VISIBLE
                ? "shown, " + text(activity, R.id.load_info) : "hidden"));
        if (activity.getFragmentManager().findFragmentByTag("MusicActivity") != null) {
            System.out.println("mobile network warning dialog shown");
        }
        System.out.println("usage events:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AlvilinSettingProxy")) {
            System.out.println("  " + item.msg);
        }
    }

    /**
     * Throws ClassCastException if the id is not a TextView. String.valueOf turns a null text into
     * "null".
     */
    private static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private static void screenshot(View root, File file) throws Exception {
        // The bitmap takes the decor view's laid-out size, so createBitmap throws if the view was
        // never measured and its width or height is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getPath());
    }
}
