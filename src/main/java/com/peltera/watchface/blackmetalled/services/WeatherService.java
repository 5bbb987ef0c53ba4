package com.peltera.watchface.blackmetalled.services;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.peltera.watchface.blackmetalled.utils.Utils;

/**
 * Weather for the face: "Start" sets a repeating alarm every 45 minutes (which starts it again
 * with a fetch) and fetches at once when the intent asks for it; "Stop" stops it.
 */
public class WeatherService extends Service {
    private final String TAG = "WeatherService";
    static final long WEATHER_INTERVAL = AlarmManager.INTERVAL_HOUR * 3 / 4;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "Stop".equals(intent.getAction())) {
            Log.d(TAG, "Stop");
            stopSelf();
            return START_NOT_STICKY;
        }

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + WEATHER_INTERVAL,
                WEATHER_INTERVAL, Utils.weatherAlarmIntent(this));

        if (intent != null && intent.getBooleanExtra(Utils.EXTRA_FETCH_NOW, false)) {
            fetchWeather();
        }
        return START_STICKY;
    }

    private void fetchWeather() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
