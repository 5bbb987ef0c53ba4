/*
 * Does the same work as the large clock widget, but for the small one, through its own
 * isSmallWidgetActive flag in the shared BlackMetalLED_Prefs preferences. Enabling the first
 * widget stores the flag, starts the refresh service, starts weather fetching when isWeatherSwitch
 * is on, and redraws. Disabling the last one stores false and ends refresh work. Weather work
 * stops only when Utils.isFaceActive returns false. Both providers call the same Utils methods, so
 * their flags and service calls meet in one place.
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

public class ClockWidgetSmall extends AppWidgetProvider {
    /**
     * Static and shared by all instances, so it is re-read from the context at the top of every
     * callback.
     */
    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;
    private final String TAG="ClockWidgetSmall";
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
        // commit() blocks until the value is written, so the services started below read the
        // updated flag.
        prefEditor.putBoolean("isSmallWidgetActive", true).commit();
        pelteraData=new PelteraData(context, "data", "DiaMoND!ThrIlLeR");
        Utils.refreshServiceAction(context, "Start");
        //start weather fetching
        if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
            // The last argument comes from the stored weatherLastChecked entry and a 45-minute
            // interval, since 3,600,000 ms times 3 divided by 4 is 2,700,000 ms.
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
        prefEditor.putBoolean("isSmallWidgetActive", false).commit();
        pelteraData=new PelteraData(context, "data", "DiaMoND!ThrIlLeR");
        Utils.refreshServiceAction(context.getApplicationContext(), "");
        // The commit above has already stored false for this widget, so the check runs against the
        // updated preferences.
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
        // The flag is stored on each update as well, so it reads true again after any later
        // update.
        prefEditor.putBoolean("isSmallWidgetActive", true).commit();
        Utils.updateWidgets(context, sharedPrefs);
    }
}
