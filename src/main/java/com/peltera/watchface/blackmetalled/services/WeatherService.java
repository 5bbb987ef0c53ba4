/*
 * Runs the weather refresh cycle. Every start that is not "Stop" schedules the repeating alarm
 * again, and only starts that carry EXTRA_FETCH_NOW also fetch. fetchWeather stays on the main
 * thread only long enough to read the cached network location and build the request URL. It then
 * hands the network call and the JSON parsing to FetchTask on the thread pool. FetchTask's
 * onPostExecute, back on the main thread, writes the results into the encrypted PelteraData store
 * and redraws the widgets. A failure at any step yields null, and nothing is written.
 */
package com.peltera.watchface.blackmetalled.services;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.peltera.watchface.blackmetalled.utils.PelteraData;
import com.peltera.watchface.blackmetalled.utils.Utils;
import com.peltera.watchface.blackmetalled.weather.OpenWeather.ConvertCondition;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Weather for the face: "Start" sets a repeating alarm every 45 minutes (which starts it again
 * with a fetch) and fetches at once when the intent asks for it; "Stop" stops it.
 * <p>
 * A fetch asks OpenWeatherMap's current-weather API (address: the setting weatherUrl) for the
 * phone's last known location in imperial units, and keeps the face's condition code, the
 * temperature (°F, whole degrees) and the time of the check in PelteraData. Without a location,
 * or when the request fails, the old values stay.
 */
public class WeatherService extends Service {
    private final String TAG = "WeatherService";
    private final String SHARED_PREF_NAME = "BlackMetalLED_Prefs";
    static final String DEFAULT_WEATHER_URL = "https://api.openweathermap.org/data/2.5/weather";
    /**
     * This is three quarters of an hour: 3,600,000 ms × 3 / 4 = 2,700,000 ms. Multiplying before
     * dividing keeps the long arithmetic exact.
     */
    static final long WEATHER_INTERVAL = AlarmManager.INTERVAL_HOUR * 3 / 4;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop does not cancel the repeating alarm; Utils.cancelWeatherAlarm is the call that
        // removes it.
        if (intent != null && "Stop".equals(intent.getAction())) {
            Log.d(TAG, "Stop");
            stopSelf();
            // NOT_STICKY means the system does not recreate a service that was asked to stop.
            return START_NOT_STICKY;
        }

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Setting the alarm again with an equal PendingIntent replaces the earlier one, so
        // repeated starts keep a single alarm whose first firing moves to one interval from now.
        // RTC does not wake a sleeping device; inexact repeating lets the system shift firings to
        // batch them.
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + WEATHER_INTERVAL,
                WEATHER_INTERVAL, Utils.weatherAlarmIntent(this));

        // A null intent, as on a sticky restart, never fetches. The alarm's own intent always asks
        // for a fetch.
        if (intent != null && intent.getBooleanExtra(Utils.EXTRA_FETCH_NOW, false)) {
            fetchWeather();
        }
        return START_STICKY;
    }

    private void fetchWeather() {
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        Location location = null;
        try {
            // This is the network provider's cached fix; no new fix is requested, so it may be
            // stale or null. Without location permission the call throws SecurityException, which
            // is treated the same as having no location.
            location = ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            Log.w(TAG, "no location permission", e);
        }
        if (location == null) {
            Log.w(TAG, "no known location: weather not fetched");
            return;
        }

        // For example, lat 51.5 and lon -0.12 give
        // "<weatherUrl>?lat=51.5&lon=-0.12&units=imperial". The imperial units make the reply's
        // main.temp come in °F.
        String url = sharedPrefs.getString("weatherUrl", DEFAULT_WEATHER_URL) + "?lat=" + location.getLatitude()
                + "&lon=" + location.getLongitude() + "&units=imperial";
        // THREAD_POOL_EXECUTOR runs the task beside other AsyncTasks instead of queuing it behind
        // them on the serial executor. The application context outlives the service, which may
        // stop before the request ends.
        new FetchTask(getApplicationContext(), sharedPrefs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Fetches and reads the weather off the main thread: {face's condition code, °F}, or null.
     */
    private static class FetchTask extends AsyncTask<String, Void, int[]> {
        /**
         * These are kept so that onPostExecute can store the result and redraw the widgets after
         * the request finishes.
         */
        private final Context context;
        private final SharedPreferences sharedPrefs;

        FetchTask(Context context, SharedPreferences sharedPrefs) {
            this.context = context;
            this.sharedPrefs = sharedPrefs;
        }

        @Override
        protected int[] doInBackground(String... urls) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                // Each limit is 15 s, one to connect and one per read. A timeout throws and is
                // caught below as a failure.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                try {
                    int status = connection.getResponseCode();
                    // Any status other than 200 returns null without reading the body.
                    if (status != HttpURLConnection.HTTP_OK) {
                        Log.w("WeatherService", "weather request failed: HTTP " + status);
                        return null;
                    }
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        // Copies the whole body 4 KB at a time until read returns -1 at the end of
                        // the stream.
                        for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
                    }
                    JSONObject weather = new JSONObject(body.toString("UTF-8"));
                    // Only the first entry of the "weather" array is used. Its numeric id is
                    // turned by ConvertCondition into the codes that WeatherIcons maps to icons. A
                    // missing field throws JSONException, which is caught below.
                    int condition = ConvertCondition.ConvertConditionResult(weather.getJSONArray("weather").getJSONObject(0).getInt("id"));
                    // Math.round rounds halves up: 71.6 gives 72, 71.5 gives 72 and -0.5 gives 0.
                    int temperature = (int) Math.round(weather.getJSONObject("main").getDouble("temp"));
                    return new int[] {condition, temperature};
                } finally {
                    // This runs on every way out of the inner try, including the early null
                    // return.
                    connection.disconnect();
                }
            } catch (Exception e) {
                // Network errors, malformed URLs and parse errors all end here as null, so
                // onPostExecute stores nothing.
                Log.w("WeatherService", "weather request failed", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(int[] weather) {
            // A failed fetch returns here, so the earlier condition, temperature and check time
            // all stay as they were.
            if (weather == null) return;
            // Whatever reads these values must open the store with the same name and key;
            // otherwise it gets its defaults.
            PelteraData pelteraData = new PelteraData(context, "data", "DiaMoND!ThrIlLeR");
            pelteraData.putInt("weatherCondition", weather[0]);
            pelteraData.putInt("currentTemp", weather[1]);
            // The time is stored only after a successful fetch, so it marks the age of the values
            // actually held.
            pelteraData.putLong("weatherLastChecked", System.currentTimeMillis());
            Utils.updateWidgets(context, sharedPrefs);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
