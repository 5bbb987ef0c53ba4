/*
 * Holds the helpers the rest of the app calls. Services are driven by startService intents that
 * carry an action string. The weather alarm is one PendingIntent built the same way wherever it is
 * set or cancelled. Widgets are redrawn by rendering a fresh DrawWatchFace into a bitmap at each
 * widget's size. The isLargeWidgetActive and isSmallWidgetActive preferences decide which widgets
 * are redrawn, and isFaceActive reads the same flags.
 */
package com.peltera.watchface.blackmetalled.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import com.peltera.watchface.blackmetalled.R;
import com.peltera.watchface.blackmetalled.services.RefreshService;
import com.peltera.watchface.blackmetalled.services.WeatherService;
import com.peltera.watchface.blackmetalled.watchface.DrawWatchFace;
import com.peltera.watchface.blackmetalled.widgets.ClockWidgetLarge;
import com.peltera.watchface.blackmetalled.widgets.ClockWidgetSmall;

/**
 * What the widgets, the face and the services share: starting the services, redrawing the
 * widgets, and the weather alarm.
 */
public class Utils {
    public static final String EXTRA_FETCH_NOW = "fetchNow";

    /** The face's size in pixels in each widget. */
    private static final int LARGE_WIDGET_SIZE = 300, SMALL_WIDGET_SIZE = 180;

    public static void refreshServiceAction(Context context, String action) {
        // The action string is how RefreshService tells "Start" from any other request.
        context.startService(new Intent(context, RefreshService.class).setAction(action));
    }

    public static void weatherServiceAction(Context context, String action, boolean fetchNow) {
        // fetchNow travels as EXTRA_FETCH_NOW; WeatherService fetches only when it is true.
        context.startService(new Intent(context, WeatherService.class).setAction(action).putExtra(EXTRA_FETCH_NOW, fetchNow));
    }

    /**
     * The weather service's repeating alarm, which starts it again with a fetch.
     */
    public static PendingIntent weatherAlarmIntent(Context context) {
        Intent intent = new Intent(context, WeatherService.class).setAction("Start").putExtra(EXTRA_FETCH_NOW, true);
        // PendingIntent equality ignores extras, so the same component, action and request code 0
        // give a matching PendingIntent on every call. That is what lets cancelWeatherAlarm cancel
        // the alarm WeatherService set. FLAG_UPDATE_CURRENT replaces the extras of an existing
        // one.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void cancelWeatherAlarm(Context context) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(weatherAlarmIntent(context));
    }

    /**
     * True when the time stored under key is missing or more than interval milliseconds old.
     */
    public static boolean timeToCheck(PelteraData pelteraData, String key, long interval) {
        // A missing time reads as 0, so the difference is the whole epoch time and the check is
        // due. For example, with an interval of 2,700,000 ms and a time stored 50 minutes ago
        // (3,000,000 ms), it returns true.
        return System.currentTimeMillis() - pelteraData.getLong(key, 0) > interval;
    }

    public static boolean isFaceActive(SharedPreferences sharedPrefs) {
        // Either widget counts. RefreshService stops on a non-"Start" action only when both flags
        // are false or unset.
        return sharedPrefs.getBoolean("isLargeWidgetActive", false) || sharedPrefs.getBoolean("isSmallWidgetActive", false);
    }

    public static void updateWidgets(Context context, SharedPreferences sharedPrefs) {
        if (sharedPrefs.getBoolean("isLargeWidgetActive", false)) {
            updateWidget(context, ClockWidgetLarge.class, R.layout.widget_large, LARGE_WIDGET_SIZE);
        }
        if (sharedPrefs.getBoolean("isSmallWidgetActive", false)) {
            updateWidget(context, ClockWidgetSmall.class, R.layout.widget_small, SMALL_WIDGET_SIZE);
        }
    }

    private static void updateWidget(Context context, Class<?> provider, int layout, int size) {
        // A new face is built for every redraw: no view, the widget flag true, and the widget's
        // fixed pixel size instead of the screen's.
        DrawWatchFace drawWatchFace = new DrawWatchFace(context, null, true, size);
        drawWatchFace.createWatchWidget();

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layout);
        remoteViews.setImageViewBitmap(R.id.widget_image, drawWatchFace.getWidgetBitmap());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // One RemoteViews goes to every placed instance of this provider, so all copies of a
        // widget show the same bitmap.
        appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, provider)), remoteViews);
    }

    /**
     * Decodes the image and scales it to the given width, keeping its proportions.
     */
    public static Bitmap getBitmapFromResource(Resources resources, int id, float width) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, id);
        // Height scales by the same ratio as width: a 400×200 image at width 150 becomes 150×75.
        // The product is a float, so the division is not truncated before rounding.
        int height = Math.round(bitmap.getHeight() * width / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, Math.round(width), height, true);
    }
}
