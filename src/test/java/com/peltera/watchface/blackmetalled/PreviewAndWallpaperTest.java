/*
 * Checks how the preview activity's drawing reacts to time-zone changes and to pausing, and where
 * the wallpaper draws the face as its placement and scroll change. The preview test takes
 * snapshots with nextFrame, which advances the main looper by 20 ms and copies the shown bitmap.
 * It compares them with sameFace, which ignores the rim. The wallpaper test reads pixels straight
 * from the holder's bitmap. The default time zone belongs to the whole process, so each test's
 * changes are undone afterwards.
 */
package com.peltera.watchface.blackmetalled;

import static com.peltera.watchface.blackmetalled.WeatherTest.waitFor;
import static com.peltera.watchface.blackmetalled.WidgetsTest.assertColor;
import static com.peltera.watchface.blackmetalled.WidgetsTest.awayFromTheMinutesEnd;
import static com.peltera.watchface.blackmetalled.WidgetsTest.pixel;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.TimeZone;

/**
 * The preview screen, the time-zone receiver and the live wallpaper, started as the phone starts
 * them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewAndWallpaperTest {
    /**
     * Captured when the test instance is built, before the test changes the zone.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();

    @After
    public void restoreTheZone() {
        // TimeZone.setDefault affects the whole JVM, so without this, later tests would run in
        // GMT+1 or GMT+6.
        TimeZone.setDefault(defaultZone);
    }

    @Test
    public void thePreviewShowsTheFaceAndFollowsATimeZoneChange() throws Exception {
        // Keeps the clock's minute from rolling over during the comparisons, since a new minute
        // would change the face just as a zone change would.
        awayFromTheMinutesEnd();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
        // ambient: no seconds, so only the zone changes what is drawn
        RuntimeEnvironment.getApplication().getSharedPreferences("BlackMetalLED_Prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("inAmbientMode", true).putBoolean("isDateSwitch", false).commit();
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class).setup();
        ImageView image = controller.get().findViewById(R.id.watch_preview);
        waitFor(() -> image.getDrawable() != null);
        Bitmap before = nextFrame(image);
        // Near the right edge of the middle row the pixel must be white within assertColor's
        // tolerance, which shows that the face was drawn.
        assertColor(0xFFFFFFFF, pixel(before, 0.5 + 0.45, 0.5));

        // Changing the default zone alone leaves the face as it was, because the preview keeps
        // drawing with the zone it already holds.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+06:00"));
        assertTrue(sameFace(before, nextFrame(image)));
        // Only the broadcast makes the preview take the new zone, and the five-hour shift then
        // changes the face.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "GMT+06:00"));
        assertFalse(sameFace(before, nextFrame(image)));

        // left: no more frames; back: it draws again and hears the zone change
        controller.pause();
        // While paused, further looper time produces no new drawing, so this snapshot equals the
        // next one even after the zone changes.
        Bitmap left = nextFrame(image);
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
        assertTrue(left.sameAs(nextFrame(image)));
        // After resume it draws and listens again; switching back to GMT+1 restores the first
        // face, because the minute has not changed and ambient mode draws no seconds.
        controller.resume();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "GMT+01:00"));
        assertTrue(sameFace(before, nextFrame(image)));
    }

    @Test
    public void theWallpaperDrawsTheFaceWhereWallpaperPlacementSays() {
        RuntimeEnvironment.getApplication().getSharedPreferences("BlackMetalLED_Prefs", Context.MODE_PRIVATE).edit()
                .putInt("wallpaperPlacement", 3).commit();
        // An 800 px tall surface makes the vertical placement visible: centreY works out to 528 −
        // 142 = 386.
        BitmapSurfaceHolder surface = BitmapSurfaceHolder.showWallpaper(320, 800);

        // the face is 192 px (0.6 of the 320 px screen), its frame 284 px: centred at 0.66 of the
        // height less half the frame
        int centreY = (int) (800 * 0.66f - 284 / 2);
        // Grey at the horizontal centre (160 of 320) and the blue glow 90 px to its left are the
        // same marks that assertFaceInFrame checks on widgets.
        assertColor(0xFF707070, surface.bitmap.getPixel(160, centreY));
        assertColor(0xFF0099CC, surface.bitmap.getPixel(160 - 90, centreY));

        // wallpaperSize 0: scrolled a quarter of the way, the face's centre is at 3/4 of the width
        RuntimeEnvironment.getApplication().getSharedPreferences("BlackMetalLED_Prefs", Context.MODE_PRIVATE).edit()
                .putInt("wallpaperSize", 0).commit();
        // The bitmap is read straight after this call, so the redraw for the new offset happens
        // within onOffsetsChanged; an offset of 0.25 moves the centre from 160 to 240.
        surface.engine.onOffsetsChanged(0.25f, 0, 0, 0, 0, 0);
        assertColor(0xFF707070, surface.bitmap.getPixel(240, centreY));
        assertColor(0xFF0099CC, surface.bitmap.getPixel(240 - 90, centreY));
    }

    /** The face inside its rim (whose smoothed edge settles over the first frames). */
    private static boolean sameFace(Bitmap a, Bitmap b) {
        // Uses a's width for both axes, so both bitmaps must be square and at least that size; for
        // size 400 it compares only pixels less than 180 px from (200, 200).
        int size = a.getWidth();
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                boolean inside = Math.hypot(x - size / 2.0, y - size / 2.0) < size * 0.45;
                if (inside && a.getPixel(x, y) != b.getPixel(x, y)) return false;
            }
        }
        return true;
    }

    private static Bitmap nextFrame(ImageView image) {
        // 20 ms of main-looper time runs whatever frame work falls due in it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The copy freezes this frame's pixels, so a later frame is compared with this moment even
        // if the view keeps drawing into the same bitmap object.
        return shown.copy(shown.getConfig(), false);
    }
}
