/*
 * Creates widgets through Robolectric's widget manager, which runs the providers as a launcher
 * would, and inspects what they drew and which services they started. shown pulls the bitmap set
 * on widget_image, and assertFaceInFrame samples three points of it with pixel and the tolerant
 * assertColor. startedService walks the queue of started-service intents, so a test can replay the
 * exact intent through Robolectric's service controller. These helpers and awayFromTheMinutesEnd
 * are also used by the other test classes.
 */
package com.peltera.watchface.blackmetalled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageView;

import com.peltera.watchface.blackmetalled.services.RefreshService;
import com.peltera.watchface.blackmetalled.services.WeatherService;
import com.peltera.watchface.blackmetalled.widgets.ClockWidgetLarge;
import com.peltera.watchface.blackmetalled.widgets.ClockWidgetSmall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The widgets, as a launcher and the phone run them: adding each widget, removing the last
 * one, and the refresh service keeping them current.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("BlackMetalLED_Prefs", Context.MODE_PRIVATE);
    private final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app);
    /**
     * Shadow of the same manager, used to create widgets and to read back their views.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(appWidgetManager);

    @Test
    public void addingTheLargeWidgetShowsTheFaceInTheChosenFrame() {
        // widgetImage picks the frame, and 2 must give the colour checked below.
        prefs.edit().putInt("widgetImage", 2).commit();
        int id = widgets.createWidget(ClockWidgetLarge.class, R.layout.widget_large);

        assertTrue(prefs.getBoolean("isLargeWidgetActive", false));
        // getNextStartedService removes the intent it returns, so the RefreshService start must be
        // the first one queued.
        assertEquals(RefreshService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFaceInFrame(shown(id), 0xFFD4AF37);
    }

    @Test
    public void addingTheSmallWidgetShowsTheFaceInTheChosenFrame() {
        prefs.edit().putInt("widgetImage", 4).commit();
        int id = widgets.createWidget(ClockWidgetSmall.class, R.layout.widget_small);

        assertTrue(prefs.getBoolean("isSmallWidgetActive", false));
        assertFaceInFrame(shown(id), 0xFF8C6239);
    }

    @Test
    public void removingTheLastWidgetStopsTheWeatherServiceAndItsAlarm() {
        prefs.edit().putBoolean("isWeatherSwitch", true).commit();
        int id = widgets.createWidget(ClockWidgetSmall.class, R.layout.widget_small);
        // Skips past the RefreshService start to reach the WeatherService one.
        Intent weatherStart = startedService(WeatherService.class);
        Robolectric.buildService(WeatherService.class, weatherStart).create().startCommand(0, 1);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The started service has scheduled a repeating alarm every 45 minutes.
        assertEquals(AlarmManager.INTERVAL_HOUR * 3 / 4, shadowOf(alarmManager).peekNextScheduledAlarm().getIntervalMs());

        // Deleted and then disabled: the two broadcasts sent when the last widget goes, in that
        // order.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, ClockWidgetSmall.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, ClockWidgetSmall.class));
        // Delivers both broadcasts before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // The default is true, so an absent key fails just as a true one would.
        assertFalse(prefs.getBoolean("isSmallWidgetActive", true));
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
        // The next WeatherService intent the app sent must be the stop request.
        Intent weatherStop = startedService(WeatherService.class);
        assertEquals("Stop", weatherStop.getAction());
        // Start id 2 follows the earlier start; on "Stop" the service must stop itself.
        Service service = Robolectric.buildService(WeatherService.class, weatherStop).create().startCommand(0, 2).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aTimeTickAndABatteryChangeRedrawTheWidgetsAndStoreThePhoneBattery() {
        int id = widgets.createWidget(ClockWidgetLarge.class, R.layout.widget_large);
        // Running RefreshService is what lets the widgets hear the time tick and battery
        // broadcasts below.
        Robolectric.buildService(RefreshService.class, startedService(RefreshService.class)).create().startCommand(0, 1);

        prefs.edit().putInt("widgetImage", 5).commit();
        // widgetImage was changed first, so only a redraw triggered by the tick can show frame 5's
        // colour.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFaceInFrame(shown(id), 0xFFF5F5F5);

        prefs.edit().putInt("widgetImage", 6).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 33).putExtra(BatteryManager.EXTRA_SCALE, 50));
        shadowOf(Looper.getMainLooper()).idle();
        // 33 on a scale of 50 is stored as 66 %.
        assertEquals("66%", prefs.getString("phoneBattery", null));
        assertFaceInFrame(shown(id), 0xFF263238);
    }

    /** The next intent that started the given service, as the app sent it. */
    static Intent startedService(Class<?> service) {
        // Each call removes one intent, so intents for other services are lost once skipped, and a
        // second call finds the next start of the same service.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) return intent;
        }
        // Thrown when the queue runs out without a match.
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    private Bitmap shown(int id) {
        ImageView image = widgets.getViewFor(id).findViewById(R.id.widget_image);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /**
     * The hands' grey centre in the middle, the face's blue glow ring inside the frame, and the
     * frame's ring (its inner edge sits at 0.35 of the widget's width from the middle).
     */
    static void assertFaceInFrame(Bitmap shown, int frameColor) {
        assertColor(0xFF707070, pixel(shown, 0.5, 0.5));
        assertColor(0xFF0099CC, pixel(shown, 0.5 - 0.33, 0.5));
        // 0.38 lies just beyond the frame's inner edge at 0.35; on a 300 px widget that is x =
        // 264.
        assertColor(frameColor, pixel(shown, 0.5 + 0.38, 0.5));
    }

    /** Waits out the last seconds of a minute, so that the clock's minute holds while the test compares faces. */
    static void awayFromTheMinutesEnd() throws InterruptedException {
        while (System.currentTimeMillis() % 60000 > 50000) Thread.sleep(100);
    }

    static int pixel(Bitmap bitmap, double x, double y) {
        // Fractions are truncated to whole pixels, so 0.5 of 301 px gives 150; a fraction of 1.0
        // or more falls outside the bitmap, and getPixel throws.
        return bitmap.getPixel((int) (x * bitmap.getWidth()), (int) (y * bitmap.getHeight()));
    }

    static void assertColor(int expected, int actual) {
        // The sum of absolute differences over the four channels must stay under 40, which allows
        // small shifts from smoothing. For example, #FF0A95C8 against #FF0099CC gives 10 + 4 + 4 =
        // 18 and passes.
        int distance = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual)) + Math.abs(Color.alpha(expected) - Color.alpha(actual));
        assertTrue(String.format("expected #%08X, got #%08X", expected, actual), distance < 40);
    }
}
