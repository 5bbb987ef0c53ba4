/*
 * Each test writes settings into the app's preferences, then renders the large widget through
 * Robolectric's shadow AppWidgetManager. It checks colours at points given as shares of the face's
 * width. drawWidget asks for a new widget on every call, and the tests rely on each result
 * reflecting the preferences written just before it. facePixel turns face coordinates into widget
 * coordinates. Native graphics mode makes the drawing produce real pixels to compare.
 */
package com.peltera.watchface.blackmetalled;

import static com.peltera.watchface.blackmetalled.WidgetsTest.assertColor;
import static com.peltera.watchface.blackmetalled.WidgetsTest.awayFromTheMinutesEnd;
import static com.peltera.watchface.blackmetalled.WidgetsTest.pixel;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.peltera.watchface.blackmetalled.widgets.ClockWidgetLarge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * The face's drawing rules that the settings choose, read off the large widget's pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the preferences file the face reads, so writes here choose what it draws.
     * Robolectric gives each test a fresh application, so one test's settings do not reach the
     * next.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("BlackMetalLED_Prefs", Context.MODE_PRIVATE);

    @Test
    public void aRangedComplicationFillsItsTrackFromTheRangesMinimum() {
        // flag_title_text_value_min_max_longText; no hands over the bar
        prefs.edit().putBoolean("isAnalogSwitch", false).putBoolean("isThirdPartyCompDigital", true)
                .putString("COMPLICATION_DIGITAL_DATA", "false_Ranged_x_75_50_100_false").commit();
        Bitmap face = drawWidget();

        // the track runs from 0.325 to 0.675 of the face's width, 0.807 down; 75 of 50..100 fills
        // it to the middle in the seconds colour, the rest shows the white track
        assertColor(0xFFFF4444, facePixel(face, 0.45, 0.807));
        // The fill share is (75 − 50) / (100 − 50) = 0.5, so the fill ends at 0.325 + 0.5 × 0.35 =
        // 0.5 of the width. 0.45 lies inside the filled part and 0.60 beyond it.
        assertColor(0xFFFFFFFF, facePixel(face, 0.60, 0.807));
    }

    @Test
    public void digitalTimeShows12AtNoonAndMidnightAndAmPmOnlyIn12HourMode() throws Exception {
        awayFromTheMinutesEnd();
        prefs.edit().putBoolean("isAnalogSwitch", false).putBoolean("isDateSwitch", false).commit();
        // zoneAt picks a zone where it is now 12:30 or 0:30. The four faces therefore show the
        // same minutes, and only the hour digits and the suffix can differ.
        Bitmap noon12 = drawDigitalAt(12), midnight12 = drawDigitalAt(0);
        // The 24-hour switch is the only setting changed between the two pairs.
        prefs.edit().putBoolean("isArmyTimeSwitch", true).commit();
        Bitmap noon24 = drawDigitalAt(12), midnight24 = drawDigitalAt(0);

        // "12:30 PM" against "12:30" and "12:30 AM": only right of the colon
        assertTrue(differingSpan(noon12, noon24)[0] > 0.55);
        double[] span = differingSpan(noon12, midnight12);
        // Element 0 is the leftmost differing x. Above 0.55 means nothing left of the colon
        // changed.
        assertTrue(span[0] > 0.55);
        // "12:30" against "00:30", with no AM/PM: only left of the colon
        span = differingSpan(noon24, midnight24);
        // Element 1 is the rightmost differing x. Below 0.5 means the minutes are drawn the same.
        assertTrue(span[1] < 0.5);
    }

    @Test
    public void ambientModesChooseBackgroundPlatesAndComplications() {
        prefs.edit().putBoolean("isAnalogSwitch", false).commit();
        assertBackgroundAndPlate(BACKGROUND, THEMED_PLATE);

        // The assertions pin these ambient rules. screenMode 0 blacks out the background and greys
        // the plate. Mode 2 keeps the background and lightens the plate. Mode 1 draws as when
        // awake.
        prefs.edit().putBoolean("inAmbientMode", true).putInt("screenMode", 0).commit();
        assertBackgroundAndPlate(0xFF000000, 0xFF3A3A3A);
        // With complications off in screenMode 0, the plate spot is black as well.
        prefs.edit().putBoolean("isDrawCompsSwitch", false).commit();
        assertBackgroundAndPlate(0xFF000000, 0xFF000000);
        prefs.edit().putBoolean("isDrawCompsSwitch", true).putInt("screenMode", 2).commit();
        assertBackgroundAndPlate(BACKGROUND, 0xFFD8D8D8);
        prefs.edit().putInt("screenMode", 1).commit();
        assertBackgroundAndPlate(BACKGROUND, THEMED_PLATE);

        // isAlwaysAmbient gives the same colours as ambient mode for modes 0 and 2, even with
        // inAmbientMode false.
        prefs.edit().putBoolean("inAmbientMode", false).putBoolean("isAlwaysAmbient", true).putInt("screenMode", 0).commit();
        assertBackgroundAndPlate(0xFF000000, 0xFF3A3A3A);
        prefs.edit().putInt("screenMode", 2).commit();
        assertBackgroundAndPlate(BACKGROUND, 0xFFD8D8D8);
    }

    @Test
    public void thirdPartyDataStringsChooseWhatTheSlotShows() throws Exception {
        // The digital slot now shows the string stored under COMPLICATION_DIGITAL_DATA. The
        // strings below differ only in their field count and last field.
        prefs.edit().putBoolean("isAnalogSwitch", false).putBoolean("isThirdPartyCompDigital", true).commit();
        // too few fields: an empty slot
        prefs.edit().putString("COMPLICATION_DIGITAL_DATA", "false_Title_x_-1_0_0").commit();
        assertColor(BACKGROUND, facePixel(drawWidget(), 0.27, 0.72));
        // text: the plate, and the title on one line; long text: on two lines
        prefs.edit().putString("COMPLICATION_DIGITAL_DATA", "false_Long title that wraps_x_-1_0_0_false").commit();
        Bitmap text = drawWidget();
        // Seven fields ending in false show the themed plate behind the text.
        assertColor(THEMED_PLATE, facePixel(text, 0.27, 0.72));
        prefs.edit().putString("COMPLICATION_DIGITAL_DATA", "false_Long title that wraps_x_-1_0_0_true").commit();
        // textHeight spans from the top to the bottom of the white pixels, so two lines must span
        // more than twice one line.
        assertTrue(textHeight(drawWidget()) > 2 * textHeight(text));

        // the watch slot's image markers draw the icon file: a small image in its own colours
        // (grey in ambient), an icon in the text colour; without the file the marker is text
        File icons = new File(Environment.getDataDirectory(), "data/" + app.getPackageName() + "/icons");
        icons.mkdirs();
        Bitmap icon = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        // A solid colour lets the pixel checked below match it exactly.
        icon.eraseColor(0xFF00C000);
        try (FileOutputStream out = new FileOutputStream(new File(icons, "BlackMetalLED_COMPLICATION_WATCH_icon.png"))) {
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        prefs.edit().putBoolean("isThirdPartyCompWatch", true).putString("COMPLICATION_WATCH_DATA", "true_TYPE-SMALL-IMAGE_x").commit();
        // The point (0.25, 0.592) lies on the watch slot's image.
        assertColor(0xFF00C000, facePixel(drawWidget(), 0.25, 0.592));
        prefs.edit().putBoolean("inAmbientMode", true).commit();
        int grey = facePixel(drawWidget(), 0.25, 0.592);
        // In ambient the image is drawn grey: equal red, green and blue, with each channel above
        // 64.
        assertTrue(Color.red(grey) > 64 && Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey));
        prefs.edit().putBoolean("inAmbientMode", false).putString("COMPLICATION_WATCH_DATA", "true_TYPE-ICON_x").commit();
        // With TYPE-ICON, the same file takes the text colour, which is black here.
        assertColor(0xFF000000, facePixel(drawWidget(), 0.25, 0.592));

        // Deleting the file makes the marker fall back to text. The plate then shows below it, and
        // dark text pixels appear along the marker's row.
        new File(icons, "BlackMetalLED_COMPLICATION_WATCH_icon.png").delete();
        prefs.edit().putString("COMPLICATION_WATCH_DATA", "true_TYPE-SMALL-IMAGE_x").commit();
        Bitmap noIcon = drawWidget();
        assertColor(WATCH_PLATE, facePixel(noIcon, 0.25, 0.632));
        assertTrue(darkPixels(noIcon, 0.16, 0.34, 0.592) > 0);
    }

    @Test
    public void eachClockFollowsItsOwnTimeZone() {
        // 3:00 in the analog clock's zone: the hour hand points right
        prefs.edit().putString("analogTimeZoneSelectedId", zoneAt(3, 0)).commit();
        Bitmap face = drawWidget();
        // At 3:00 and 9:00 the minute hand points straight up, clear of both points, which sit
        // 0.15 of the width right and left of the centre.
        assertColor(HOUR_HAND, facePixel(face, 0.65, 0.5));
        assertColor(BACKGROUND, facePixel(face, 0.35, 0.5));
        // 9:00: left
        prefs.edit().putString("analogTimeZoneSelectedId", zoneAt(9, 0)).commit();
        face = drawWidget();
        assertColor(HOUR_HAND, facePixel(face, 0.35, 0.5));
        assertColor(BACKGROUND, facePixel(face, 0.65, 0.5));
    }

    /**
     * These are the colours the default settings draw, as the assertions expect them.
     */
    private static final int BACKGROUND = 0xFF1C2530, THEMED_PLATE = 0xFF0081AC, WATCH_PLATE = 0xFFD83939, HOUR_HAND = 0xFFB71C1C;

    /**
     * (0.2, 0.5) is background left of the centre, and (0.27, 0.72) is on the digital slot's
     * plate.
     */
    private void assertBackgroundAndPlate(int background, int plate) {
        Bitmap face = drawWidget();
        assertColor(background, facePixel(face, 0.2, 0.5));
        assertColor(plate, facePixel(face, 0.27, 0.72));
    }

    private Bitmap drawDigitalAt(int hour) {
        prefs.edit().putString("digitalTimeZoneSelectedId", zoneAt(hour, 30)).commit();
        return drawWidget();
    }

    /** A zone id in which it is now hour:minute. */
    private static String zoneAt(int hour, int minute) {
        // This is the minute of the day in UTC, from 0 to 1439.
        long utcMinute = System.currentTimeMillis() / 60000 % 1440;
        // floorMod keeps the offset in 0..1439 even when the target is behind UTC. For example, a
        // target of 12:30 (750) at UTC 20:00 (1200) gives floorMod(−450, 1440) = 990.
        long offset = Math.floorMod(hour * 60 + minute - utcMinute, 1440);
        // Offsets over 12 hours become negative, so 990 becomes −450, which is "GMT-07:30". The
        // result stays within −12 to +12 hours.
        if (offset > 720) offset -= 1440;
        return String.format(Locale.ROOT, "GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60);
    }

    /** The leftmost and rightmost x (share of the face's width) where the digital slot differs. */
    private static double[] differingSpan(Bitmap a, Bitmap b) {
        // The span starts inverted (left 2, right −1), so the first difference sets both ends.
        // With no difference, the assertion below fails.
        double[] span = {2, -1};
        // Scans the digital slot's band, y 0.69 to 0.85 and x 0.2 to 0.8, in steps of 0.002 of the
        // face's width.
        for (double y = 0.69; y < 0.85; y += 0.002) {
            for (double x = 0.2; x < 0.8; x += 0.002) {
                if (facePixel(a, x, y) != facePixel(b, x, y)) {
                    span[0] = Math.min(span[0], x);
                    span[1] = Math.max(span[1], x);
                }
            }
        }
        assertTrue("no difference", span[1] >= 0);
        return span;
    }

    /** The height of the white text in the digital slot, in rows of the face's width. */
    private static double textHeight(Bitmap face) {
        // This also starts inverted. With no white pixel, the result is negative.
        double top = 1, bottom = 0;
        for (double y = 0.70; y < 0.84; y += 0.002) {
            for (double x = 0.3; x < 0.7; x += 0.002) {
                // Red above 200 picks out the white text; the themed plate (red 0x00) and the
                // background (red 0x1C) fall far below it.
                if (Color.red(facePixel(face, x, y)) > 200) {
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        return bottom - top;
    }

    private static int darkPixels(Bitmap face, double fromX, double toX, double y) {
        int count = 0;
        for (double x = fromX; x < toX; x += 0.002) {
            // A pixel counts when red plus green is under 100; the watch plate, with red 0xD8,
            // never counts.
            if (Color.red(facePixel(face, x, y)) + Color.green(facePixel(face, x, y)) < 100) count++;
        }
        return count;
    }

    private Bitmap drawWidget() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app);
        // Each call adds another widget instance. The shadow manager builds its views, so the
        // image view holds the drawn bitmap.
        int id = shadowOf(appWidgetManager).createWidget(ClockWidgetLarge.class, R.layout.widget_large);
        ImageView image = shadowOf(appWidgetManager).getViewFor(id).findViewById(R.id.widget_image);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** A point of the face, given as a share of the face's width, in the widget (face 1/1.4 of it, centred). */
    private static int facePixel(Bitmap widget, double x, double y) {
        // A face share x becomes (0.2 + x) / 1.4 of the widget: 0 gives 0.143, 0.5 gives 0.5 and 1
        // gives 0.857. The face therefore sits centred, with 0.2 of its width free on each side.
        return pixel(widget, (0.2 + x) / 1.4, (0.2 + y) / 1.4);
    }
}
