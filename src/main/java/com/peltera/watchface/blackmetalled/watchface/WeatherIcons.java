/*
 * Maps a condition code to a drawable through a switch and decodes it. Codes that share an icon
 * share one case arm.
 */
package com.peltera.watchface.blackmetalled.watchface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peltera.watchface.blackmetalled.R;

/**
 * The icon of each kind of weather that ConvertCondition yields; -1 (nothing fetched yet), 3200
 * and any other code show the unknown icon.
 */
public class WeatherIcons {
    public static Bitmap getWeatherIcon(int condition, Context context) {
        // Nothing is cached: every call decodes a new Bitmap.
        return BitmapFactory.decodeResource(context.getResources(), getIconResource(condition));
    }

    private static int getIconResource(int condition) {
        // A code with no case here falls through to the unknown icon.
        switch (condition) {
            case 32:
                return R.drawable.weather_sun;
            case 36:
                return R.drawable.weather_hot;
            case 44:
                return R.drawable.weather_cloud;
            case 9: case 11: case 12:
                return R.drawable.weather_rain;
            case 14: case 16: case 41: case 25:
                return R.drawable.weather_snow;
            case 5: case 8: case 10: case 17:
                return R.drawable.weather_sleet;
            case 4: case 37:
                return R.drawable.weather_storm;
            case 15:
                return R.drawable.weather_mist;
            case 20: case 24:
                return R.drawable.weather_wind;
            case 2:
                return R.drawable.weather_tornado;
            default:
                return R.drawable.weather_unknown;
        }
    }
}
