/*
 * Checks size and widget helpers on a 1920x1080 mdpi TV screen. ScreenAdapter scales sizes against
 * a 1280x720 reference, and only children of Scaled* layouts get scaled params. MarqueeTextView
 * scrolls only selected, overflowing text; NetWorkSpeedText formats speeds; VolumeController
 * toggles mute. ImageBlurView swaps in a blurred copy of its image. setUp copies the activity's
 * context and display metrics into ApplicationInfo's static fields, which the scaling reads.
 */
package com.alvilin.music.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvilin.base.setting.ApplicationInfo;
import com.alvilin.music.R;
import com.alvilin.music.base.widget.ImageBlurView;
import com.alvilin.music.base.widget.ScreenAdapter;
import com.alvilin.music.base.widget.VolumeController;
import com.alvilin.music.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
public class ScreenScalingTest {
    private Activity activity;

    @Before
    public void setUp() {
        // A real activity gives the widgets and the inflater a themed context with the test
        // screen's metrics.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // what the plug-in host fills in before the module runs
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        ApplicationInfo.sContext = activity.getApplicationContext();
        // The static fields outlive each test, so any test that changes one must restore it.
        ApplicationInfo.sDensity = dm.density;
        ApplicationInfo.sWidthPixels = dm.widthPixels;
        ApplicationInfo.sHeightPixels = dm.heightPixels;
    }

    private static ViewGroup.MarginLayoutParams params(View root, int id) {
        return (ViewGroup.MarginLayoutParams) root.findViewById(id).getLayoutParams();
    }

    @Test
    public void sizesScaleAgainstThe1280x720ReferenceInScaledLayouts() {
        // At mdpi the density is 1, so pixels equal dp: 1920x1080.
        assertEquals(1920, ApplicationInfo.sWidthPixels);
        // 100 * 1920 / 1280 = 150 wide, and 100 * 1080 / 720 = 150 high.
        assertEquals(150, ScreenAdapter.scaleWidth(100));
        assertEquals(150, ScreenAdapter.scaleHeight(100));
        // 20 dp times density 1 times the 1.5 screen scale gives 30 px.
        assertEquals(30, ScreenAdapter.dpToPx(20));
        // Negative inputs come out as 0, not a negative size.
        assertEquals(0, ScreenAdapter.dpToPx(-5));

        View root = LayoutInflater.from(activity).inflate(R.layout.music_layout, null);
        // children of a Scaled* layout: fixed sizes and margins x1.5
        ViewGroup.MarginLayoutParams video = params(root, R.id.video_layout);
        // At x1.5 these match a 640x360 box with a 32 top margin and a 64 right margin.
        assertEquals(960, video.width);
        assertEquals(540, video.height);
        assertEquals(48, video.topMargin);
        assertEquals(96, video.rightMargin);
        ViewGroup.MarginLayoutParams grid = params(root, R.id.music_categories);
        assertEquals(480, grid.width);
        // MATCH_PARENT is a marker, not a size, so it is left unscaled.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, grid.height);
        assertEquals(168, params(root, R.id.icon_view).width);
        // children of a plain LinearLayout keep their sizes
        assertEquals(96, params(root, R.id.pause_play_icon).width);
        assertEquals(48, params(root, R.id.pause_play_icon).height);

        // the axis that stretches less decides: 1920x1200 scales 20 by 1920/1280
        ApplicationInfo.sHeightPixels = 1200;
        // Width stretches by 1920/1280 = 1.5 and height by 1200/720 ≈ 1.67. The smaller factor,
        // 1.5, applies, so 20 becomes 30.
        assertEquals(30, ScreenAdapter.dpToPx(20));
        // Restores the shared static field for the other tests.
        ApplicationInfo.sHeightPixels = 1080;
    }

    @Test
    public void marqueeScrollsOnlyTextWiderThanTheView() {
        MarqueeTextView longText = marquee("a long song title that cannot fit into the view".repeat(10));
        MarqueeTextView shortText = marquee("ab");
        // Idling for 300 ms lets the marquee's posted state updates run before shouldScroll is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(longText.shouldScroll());
        assertFalse(shortText.shouldScroll());
        longText.setSelected(false);
        // Scrolling also needs the view selected; overflow alone is not enough.
        assertFalse(longText.shouldScroll());

        // the song info selects the title, and a short title after a long one stands still
        MusicMainView main = (MusicMainView) LayoutInflater.from(activity).inflate(R.layout.music_layout, null);
        // Measuring and laying out at full screen gives the title a real width to compare the text
        // against.
        main.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        main.layout(0, 0, 1920, 1080);
        MarqueeTextView title = main.findViewById(R.id.mv_title);
        Song song = new Song();
        song.title = "a long song title that cannot fit into the view".repeat(25);
        main.setSongInfo(song);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(title.shouldScroll());
        song.title = "ab";
        main.setSongInfo(song);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(title.shouldScroll());
    }

    private MarqueeTextView marquee(String text) {
        MarqueeTextView view = new MarqueeTextView(activity);
        view.setText(text);
        // A 200x40 box is the width the text is measured against.
        view.layout(0, 0, 200, 40);
        view.setSelected(true);
        return view;
    }

    @Test
    public void speedShowsWholeKbOrMbWithOneDecimal() {
        NetWorkSpeedText text = new NetWorkSpeedText(activity);
        // The speed is in KB/s and is cut to whole KB, not rounded, so 512.7 shows as 512.
        text.setSpeed(512.7f);
        assertEquals("512KB/s", text.getText().toString());
        // From 1024 up, the value is shown in MB with one decimal: 1536 / 1024 = 1.5.
        text.setSpeed(1536f);
        assertEquals("1.5MB/s", text.getText().toString());
        text.setSpeed(1024f);
        // Exactly 1024 still keeps its decimal: 1.0.
        assertEquals("1.0MB/s", text.getText().toString());
    }

    @Test
    public void muteTogglesBackToTheSavedLevel() {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // The level is set before the controller is built, so 9 is the level mute must save and
        // bring back.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        VolumeController volume = new VolumeController(activity);
        int[] changes = {0};
        volume.setListener(() -> changes[0]++);
        volume.mute();
        assertTrue(volume.isMuted());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        volume.mute();
        assertFalse(volume.isMuted());
        assertEquals(9, volume.getCurrentVolume());
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The listener fires once per mute toggle, so two calls give 2.
        assertEquals(2, changes[0]);
    }

    @Test
    public void blurViewShowsANewBlurredBitmapOnArm() throws Exception {
        // The test environment's ABI must count as ARM; the ABI is shown in the message if it does
        // not.
        assertTrue(Build.CPU_ABI, ImageBlurView.isArmDevice());
        // a 64-bit ARM device names no second ABI
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI2", "");
        ImageBlurView view = new ImageBlurView(activity);
        Bitmap source = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // The right half is white and the left half black, giving a sharp edge between x=19 and
        // x=20.
        for (int x = 20; x < 40; x++) {
            for (int y = 0; y < 40; y++) {
                source.setPixel(x, y, Color.WHITE);
            }
        }
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 40; y++) {
                source.setPixel(x, y, Color.BLACK);
            }
        }
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), source));
        // Polls until the view's drawable is a BitmapDrawable, for at most 250 rounds of 20 ms (5
        // s). Each round idles the main looper, so results posted to it are delivered.
        for (int i = 0; i < 250 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Drawable shown = view.getDrawable();
        assertTrue(shown instanceof BitmapDrawable);
        Bitmap blurred = ((BitmapDrawable) shown).getBitmap();
        // A new bitmap is shown, and the source is kept. ImageBlur.apply leaves the source alone
        // when recycleSource is false.
        assertNotSame(source, blurred);
        assertEquals(40, blurred.getWidth());
        assertFalse(source.isRecycled());
        // the black/white edge is smeared into greys, the far sides stay
        int edge = blurred.getPixel(19, 20);
        assertTrue(Integer.toHexString(edge), Color.red(edge) > 0 && Color.red(edge) < 255);
        // Clamped windows at the borders see only black at x=0 and only white at x=39, so both
        // edges keep their colour.
        assertEquals(Color.BLACK, blurred.getPixel(0, 20));
        assertEquals(Color.WHITE, blurred.getPixel(39, 20));
        view.release();
    }
}
