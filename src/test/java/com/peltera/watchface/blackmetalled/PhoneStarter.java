/*
 * Drives the app through one run as a phone would, then writes what it drew to image files. It
 * waits for the weather server, seeds the shared preferences and the location, creates both
 * widgets, replays the service starts those widgets queued and sends a battery reading. Once the
 * weather service has stored a check time, it grabs each widget's bitmap. The preview activity and
 * then the wallpaper are started in turn, and each gets a little main-looper time to draw before
 * its image is saved. The order matters: preferences, permission and location must be in place
 * before the widgets, because adding a widget is what queues the service starts.
 */
package com.peltera.watchface.blackmetalled;

import static com.peltera.watchface.blackmetalled.WeatherTest.waitFor;
import static com.peltera.watchface.blackmetalled.WidgetsTest.startedService;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageView;

import com.peltera.watchface.blackmetalled.services.RefreshService;
import com.peltera.watchface.blackmetalled.services.WeatherService;
import com.peltera.watchface.blackmetalled.utils.PelteraData;
import com.peltera.watchface.blackmetalled.widgets.ClockWidgetLarge;
import com.peltera.watchface.blackmetalled.widgets.ClockWidgetSmall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.time.Duration;

/**
 * Starts the app with Robolectric playing the phone (README's start command runs it; it is not
 * named like a test, so the test command does not). For a phone in Mountain View with its battery
 * at 57 %, it adds both widgets with the weather on (from the OpenWeatherMap stand-in on
 * 127.0.0.1, port -Dweather.port, 8080 by default), opens the preview screen, sets the live
 * wallpaper drawing, and saves what each shows as PNG files under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStarter {
    /**
     * The Robolectric application for this run; its preferences, permissions and broadcasts are
     * what the app's own code sees.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // Integer.getInteger reads the weather.port system property and falls back to 8080 when
        // the property is unset or not a number.
        int port = Integer.getInteger("weather.port", 8080);
        // Blocks until something accepts connections on that port, so the first weather fetch
        // cannot fail on a refused connection.
        waitForServer(port);
        // commit writes synchronously, so the URL of the local server and the switches are stored
        // before any widget or service reads them.
        app.getSharedPreferences("BlackMetalLED_Prefs", Context.MODE_PRIVATE).edit()
                .putString("weatherUrl", "http://127.0.0.1:" + port + "/data/2.5/weather")
                .putBoolean("isWeatherSwitch", true).putBoolean("isPhoneSwitch", true)
                .putBoolean("isStepSwitch", true).putInt("stepsTotal", 4321).commit();
        // The grant lets the weather service read the location set on the next line.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        WeatherTest.setLocation(37.39, -122.08);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app);
        // createWidget returns the new widget's id and runs the provider's update, which draws the
        // widget and queues the service starts replayed below.
        int large = shadowOf(appWidgetManager).createWidget(ClockWidgetLarge.class, R.layout.widget_large);
        int small = shadowOf(appWidgetManager).createWidget(ClockWidgetSmall.class, R.layout.widget_small);
        // the first widget started both services (with a fetch); the second's starts are repeats
        Robolectric.buildService(RefreshService.class, startedService(RefreshService.class)).create().startCommand(0, 1);
        // startedService takes the next matching start intent off the queue; startCommand(0, 1)
        // runs it with no flags and start id 1.
        Robolectric.buildService(WeatherService.class, startedService(WeatherService.class)).create().startCommand(0, 1);
        // A sticky broadcast is kept, so a receiver that registers later still gets this reading;
        // 57 on a scale of 100 is 57 %.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Opened with the same store name and key that WeatherTest uses, so the values the weather
        // service wrote can be read back.
        PelteraData pelteraData = new PelteraData(app, "data", "DiaMoND!ThrIlLeR");
        // weatherLastChecked stays 0 until a fetch has been stored, so this is the signal that the
        // values printed below are fresh; waitFor gives up after ten seconds.
        waitFor(() -> pelteraData.getLong("weatherLastChecked", 0) != 0);
        // The defaults 0 and -1 make a missing value visible in the printout.
        System.out.println("weather: " + pelteraData.getInt("currentTemp", 0) + "°F, condition " + pelteraData.getInt("weatherCondition", -1));
        for (int id : new int[] {large, small}) {
            // getViewFor gives the views the provider last sent for that id; the face is a bitmap
            // set on widget_image.
            ImageView widget = shadowOf(appWidgetManager).getViewFor(id).findViewById(R.id.widget_image);
            save(((BitmapDrawable) widget.getDrawable()).getBitmap(), id == large ? "widget_large" : "widget_small");
        }

        // setup takes the activity through create, start and resume, so it is already drawing when
        // the view is fetched.
        ImageView preview = Robolectric.buildActivity(PreviewActivity.class).setup().get().findViewById(R.id.watch_preview);
        waitFor(() -> preview.getDrawable() != null);
        // 200 ms of main-looper time lets several frames draw, so the saved image is not just the
        // first frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        save(((BitmapDrawable) preview.getDrawable()).getBitmap(), "preview");

        // A 320 × 470 surface; the returned holder keeps the wallpaper's drawing in its bitmap
        // field.
        BitmapSurfaceHolder surface = BitmapSurfaceHolder.showWallpaper(320, 470);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        save(surface.bitmap, "wallpaper");
    }

    /**
     * Tries to connect up to 60 times, 500 ms apart (about 30 seconds), then fails with the port
     * in the message; a successful socket is closed at once by try-with-resources.
     */
    private static void waitForServer(int port) throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(500);
            }
        }
        throw new IllegalStateException("no weather stand-in on port " + port);
    }

    private static void save(Bitmap bitmap, String name) throws IOException {
        // The path is relative to the working directory; the target directory must already exist,
        // or FileOutputStream throws.
        File file = new File("target", name + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
