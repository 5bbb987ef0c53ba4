package com.peltera.watchface.blackmetalled;

import static com.peltera.watchface.blackmetalled.WidgetsTest.assertColor;
import static com.peltera.watchface.blackmetalled.WidgetsTest.pixel;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.peltera.watchface.blackmetalled.widgets.ClockWidgetLarge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The face's drawing rules that the settings choose, read off the large widget's pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("BlackMetalLED_Prefs", Context.MODE_PRIVATE);

    @Test
    public void aRangedComplicationFillsItsTrackFromTheRangesMinimum() {
        // flag_title_text_value_min_max_longText; no hands over the bar
        prefs.edit().putBoolean("isAnalogSwitch", false).putBoolean("isThirdPartyCompDigital", true)
                .putString("COMPLICATION_DIGITAL_DATA", "false_Ranged_x_75_50_100_false").commit();
        Bitmap face = drawWidget();

        // the track runs from 0.325 to 0.675 of the face's width, 0.807 down; 75 of 50..100 fills
        // it to the middle in the seconds colour, the rest shows the white track
        assertColor(0xFFFF4444, facePixel(face, 0.45, 0.807));
        assertColor(0xFFFFFFFF, facePixel(face, 0.60, 0.807));
    }

    private Bitmap drawWidget() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app);
        int id = shadowOf(appWidgetManager).createWidget(ClockWidgetLarge.class, R.layout.widget_large);
        ImageView image = shadowOf(appWidgetManager).getViewFor(id).findViewById(R.id.widget_image);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** A point of the face, given as a share of the face's width, in the widget (face 1/1.4 of it, centred). */
    private static int facePixel(Bitmap widget, double x, double y) {
        return pixel(widget, (0.2 + x) / 1.4, (0.2 + y) / 1.4);
    }
}
