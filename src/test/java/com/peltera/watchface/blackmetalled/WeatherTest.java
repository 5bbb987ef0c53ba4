/*
 * Runs the weather path end to end against an in-process HTTP server that always serves one fixed
 * clear-sky reading and records the last query. Before each test it starts the server on a free
 * port, points weatherUrl at it, turns the weather on and grants coarse location; afterwards it
 * stops the server. Tests seed or read the encrypted store through pelteraData, set the phone's
 * location with setLocation, replay the service start the app queued with runWeatherService, and
 * poll with waitFor until the fetch has landed. setLocation and waitFor are also used by the other
 * test classes.
 */
package com.peltera.watchface.blackmetalled;

import static com.peltera.watchface.blackmetalled.WidgetsTest.assertColor;
import static com.peltera.watchface.blackmetalled.WidgetsTest.pixel;
import static com.peltera.watchface.blackmetalled.WidgetsTest.startedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Base64;
import android.widget.ImageView;

import com.peltera.watchface.blackmetalled.services.WeatherService;
import com.peltera.watchface.blackmetalled.utils.PelteraData;
import com.peltera.watchface.blackmetalled.utils.Utils;
import com.peltera.watchface.blackmetalled.widgets.ClockWidgetLarge;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Weather: a widget added with the weather switch on starts the weather service, which
 * fetches the weather for the phone's location from a server on 127.0.0.1 and the face shows it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("BlackMetalLED_Prefs", Context.MODE_PRIVATE);
    /**
     * The same store name and key that PhoneStarter reads the weather with.
     */
    private final PelteraData pelteraData = new PelteraData(app, "data", "DiaMoND!ThrIlLeR");
    private HttpServer server;
    /**
     * The query string of the latest request; it stays null until the server is hit.
     */
    private String query;
    /**
     * The status the server answers with; a test sets 500 to make the fetch fail.
     */
    private int status = 200;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build weatherUrl; a
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data/2.5/weather", exchange -> {
            query = exchange.getRequestURI().getQuery();
            // Condition id 800 and 70.3 degrees are the inputs behind the expected 32, 70 and 21°
            // below.
            byte[] body = "{\"weather\":[{\"id\":800,\"description\":\"clear sky\"}],\"main\":{\"temp\":70.3},\"name\":\"Here\"}"
                    .getBytes(StandardCharsets.UTF_8);
            // The same body goes out with any status, so a failed request differs from a good one
            // only by its code.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // no hands, which could lie over the weather icon
        prefs.edit().putBoolean("isWeatherSwitch", true).putBoolean("isAnalogSwitch", false)
                .putString("weatherUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5/weather").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once and frees the port.
        server.stop(0);
    }

    @Test
    public void aWidgetWithWeatherOnShowsTheFetchedTemperatureAndIcon() {
        setLocation(37.39, -122.08);
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ClockWidgetLarge.class, R.layout.widget_large);
        // Replays the weather service start that the widget queued; the fetch may finish after
        // this returns, hence the wait.
        runWeatherService();
        waitFor(() -> pelteraData.getLong("weatherLastChecked", 0) != 0);

        // The coordinates come from setLocation, and units=imperial asks for Fahrenheit.
        assertEquals("lat=37.39&lon=-122.08&units=imperial", query);
        assertEquals(32, pelteraData.getInt("weatherCondition", -1));
        // The 70.3 that was served is stored as the integer 70.
        assertEquals(70, pelteraData.getInt("currentTemp", 0));
        // With isCelciusRadio unset, the temperature shows in Celsius: 70 °F is about 21 °C (38 ×
        // 5 / 9 ≈ 21.1).
        assertEquals("21°", prefs.getString("temp", null));
        ImageView image = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.widget_image);
        // the sun (a disc, in the text colour) where the unknown icon (a ring) had its hole
        assertColor(0xFFFFFFFF, pixel(((BitmapDrawable) image.getDrawable()).getBitmap(), (0.2 + 0.4359) / 1.4, (0.2 + 0.18125) / 1.4));

        prefs.edit().putBoolean("isCelciusRadio", false).commit();
        // Adding another widget runs a redraw, which recomputes temp from the stored 70 now that
        // Celsius is off.
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(ClockWidgetLarge.class, R.layout.widget_large);
        assertEquals("70°", prefs.getString("temp", null));
    }

    @Test
    public void noLocationOrAFailedRequestKeepsTheOldWeather() throws Exception {
        // Seeded values that neither a missing location nor a failed request may overwrite.
        pelteraData.putInt("weatherCondition", 44);
        pelteraData.putInt("currentTemp", 50);
        pelteraData.putLong("weatherLastChecked", 1234);

        // Queues a start of the weather service for runWeatherService to pick up; no location is
        // set yet, so no request reaches the server.
        Utils.weatherServiceAction(app, "Start", true);
        runWeatherService();
        // Lets any work posted to the main thread finish before checking that nothing was
        // requested.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(query);
        assertOldWeather();

        setLocation(37.39, -122.08);
        // A location now exists, but the server answers 500.
        status = 500;
        Utils.weatherServiceAction(app, "Start", true);
        runWeatherService();
        waitFor(() -> query != null);
        // On failure nothing changes, so there is no value to wait for; half a second gives the
        // failed response time to be handled before the check.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertOldWeather();
    }

    @Test
    public void theStoreKeepsValuesEncryptedAndReadableOnlyWithItsKey() {
        pelteraData.putLong("weatherLastChecked", 1234567890123L);
        // The raw string the store wrote under that name.
        String stored = app.getSharedPreferences("data", Context.MODE_PRIVATE).getString("weatherLastChecked", "");
        assertFalse(stored.contains("1234567890123"));
        // ISO-8859-1 maps each byte to one character, so plain digits in the decoded bytes would
        // show up here.
        assertFalse(new String(Base64.decode(stored, Base64.DEFAULT), StandardCharsets.ISO_8859_1).contains("1234567890123"));
        assertEquals(1234567890123L, pelteraData.getLong("weatherLastChecked", 0));
        // A store opened with another key cannot read the value and returns the default.
        assertEquals(-1, new PelteraData(app, "data", "another key").getLong("weatherLastChecked", -1));
    }

    @Test
    public void timeToCheckWhenTheLastCheckIsMissingOrOlderThanTheInterval() {
        // 45 minutes, which is 2,700,000 ms.
        long interval = AlarmManager.INTERVAL_HOUR * 3 / 4;
        assertTrue(Utils.timeToCheck(pelteraData, "weatherLastChecked", interval));
        // Checked 44 minutes ago, so no check is due yet.
        pelteraData.putLong("weatherLastChecked", System.currentTimeMillis() - interval + 60000);
        assertFalse(Utils.timeToCheck(pelteraData, "weatherLastChecked", interval));
        // Checked 46 minutes ago, so a check is due.
        pelteraData.putLong("weatherLastChecked", System.currentTimeMillis() - interval - 60000);
        assertTrue(Utils.timeToCheck(pelteraData, "weatherLastChecked", interval));
    }

    private void assertOldWeather() {
        assertEquals(44, pelteraData.getInt("weatherCondition", -1));
        assertEquals(50, pelteraData.getInt("currentTemp", 0));
        assertEquals(1234, pelteraData.getLong("weatherLastChecked", 0));
    }

    static void setLocation(double lat, double lon) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The network provider's last-known location; the fetch test above expects exactly these
        // coordinates in the query.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    /** Runs the weather service with the intent that the app started it with. */
    private void runWeatherService() {
        // startedService consumes the queued intents up to and including the matching one.
        Robolectric.buildService(WeatherService.class, startedService(WeatherService.class)).create().startCommand(0, 1);
    }

    static void waitFor(java.util.function.BooleanSupplier condition) {
        // A ten-second deadline, after which the test fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Runs the due main-looper work on each pass, so callbacks posted there can make the
            // condition true; yield gives other threads a turn.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }
}
