/*
 * Keeps one broadcast receiver registered for as long as the service instance lives.
 * onStartCommand registers it at most once, with isReceiving as the guard, and onDestroy removes
 * it. The receiver reads sharedPrefs, which onStartCommand assigns before it registers anything. A
 * battery broadcast writes its text before Utils.updateWidgets runs, so the redraw in the same
 * call already reads the new value.
 */
package com.peltera.watchface.blackmetalled.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;
import android.util.Log;

import com.peltera.watchface.blackmetalled.utils.Utils;

/**
 * Keeps the widgets current: on "Start" it redraws the active widgets on each time tick (every
 * minute) and on each battery change, which it also stores as phoneBattery ("57%"). Any other
 * action stops it once no face is active.
 */
public class RefreshService extends Service {
    private final String TAG = "RefreshService";
    private final String SHARED_PREF_NAME = "BlackMetalLED_Prefs";

    private SharedPreferences sharedPrefs;
    private boolean isReceiving = false;

    /**
     * Both broadcasts end in a full widget redraw; only the battery one brings data to store
     * first. Registering for the sticky battery broadcast also delivers its current value at once,
     * so the battery text is filled right after "Start".
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
                // Level 57 of scale 100 gives "57%"; level 114 of scale 200 gives the same, since
                // 114 × 100 / 200 = 57.
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // commit blocks until the write is done.
                sharedPrefs.edit().putString("phoneBattery", Math.round(level * 100f / scale) + "%").commit();
            }
            Utils.updateWidgets(context, sharedPrefs);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // A restarted sticky service gets no intent: it carries on as started.
        String action = intent == null ? "Start" : intent.getAction();
        Log.d(TAG, "onStartCommand(" + action + ")");

        if ("Start".equals(action)) {
            // onStartCommand runs again for every startService call on the same instance. This
            // guard keeps the receiver from being registered a second time.
            if (!isReceiving) {
                IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
                filter.addAction(Intent.ACTION_BATTERY_CHANGED);
                registerReceiver(refreshReceiver, filter);
                isReceiving = true;
            }
        } else if (!Utils.isFaceActive(sharedPrefs)) {
            // Any action other than "Start" ends the service only when neither widget flag is set;
            // otherwise the service keeps running with its receiver.
            stopSelf();
        }
        // START_STICKY asks the system to restart the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // the flag decides whether to unregister.
        if (isReceiving) {
            unregisterReceiver(refreshReceiver);
            isReceiving = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
