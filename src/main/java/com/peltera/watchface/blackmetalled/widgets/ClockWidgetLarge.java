/*
 * Records in the BlackMetalLED_Prefs preferences whether a large clock widget is placed, and
 * starts or stops the app's background work around that state. onEnabled sets the flag, starts the
 * refresh service, starts weather fetching when the isWeatherSwitch preference is on, and redraws
 * the widgets. onDisabled clears the flag, passes an empty action to the refresh service, and
 * stops weather work and cancels its alarm when Utils.isFaceActive returns false. onUpdate sets
 * the flag again and redraws. Each callback reloads the static preferences and editor from its own
 * context before using them.
 */
package com.peltera.watchface.blackmetalled.widgets;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peltera.watchface.blackmetalled.utils.PelteraData;
import com.peltera.watchface.blackmetalled.utils.Utils;

public class ClockWidgetLarge extends AppWidgetProvider {
    /**
     * Static, so one value is shared by every instance of this provider; each callback reassigns
     * it rather than relying on an earlier one.
     */
    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;
    private final String TAG="ClockWidgetLarge";
    private final String SHARED_PREF_NAME = "BlackMetalLED_Prefs";
    static final String UPDATE_TIME = "com.peltera.watchface.blackmetalled.WIDGET_UPDATE";

    private PelteraData pelteraData;

    @Override
    public void onEnabled(Context context) {
        Log.d(TAG, "onEnabled()");
        // Enter relevant functionality for when the first widget is created
        super.onEnabled(context);
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        // commit() writes synchronously, so the flag is already stored when the services below
        // start and read these preferences.
        prefEditor.putBoolean("isLargeWidgetActive", true).commit();
        pelteraData=new PelteraData(context, "data", "DiaMoND!ThrIlLeR");
        Utils.refreshServiceAction(context, "Start");
        //start weather fetching
        if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
            Log.d(TAG, "isWeatherSwitch");
            // INTERVAL_HOUR*3/4 is evaluated left to right: 3,600,000 ms times 3 is 10,800,000,
            // and divided by 4 that is 2,700,000 ms, or 45 minutes.
            Utils.weatherServiceAction(context, "Start", Utils.timeToCheck(pelteraData, "weatherLastChecked", AlarmManager.INTERVAL_HOUR*3/4));
        }
        Utils.updateWidgets(context, sharedPrefs);
    }

    @Override
    public void onDisabled(Context context) {
        Log.d(TAG, "onDisabled()");
        // Enter relevant functionality for when the last widget is disabled
        super.onDisabled(context);
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        prefEditor.putBoolean("isLargeWidgetActive", false).commit();
        pelteraData=new PelteraData(context, "data", "DiaMoND!ThrIlLeR");
        Utils.refreshServiceAction(context.getApplicationContext(), "");
        // The flag is committed as false before this check, so any read of these preferences here
        // already sees the large widget as inactive.
        if (!Utils.isFaceActive(sharedPrefs)){
            Utils.weatherServiceAction(context.getApplicationContext(), "Stop", Utils.timeToCheck(pelteraData, "weatherLastChecked", AlarmManager.INTERVAL_HOUR*3/4));
            Utils.cancelWeatherAlarm(context.getApplicationContext());
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG, "onUpdate()");
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        // Sets the flag on every update as well as in onEnabled, so an update after onDisabled
        // wrote false stores true again.
        prefEditor.putBoolean("isLargeWidgetActive", true).commit();
        Utils.updateWidgets(context, sharedPrefs);
    }
}
