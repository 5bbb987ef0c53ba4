/*
 * Shows a live preview of the face on the launcher screen. onCreate builds one DrawWatchFace over
 * the layout's image view and sets it going, and the resume and pause callbacks restart and halt
 * its refresh, so the refresh is stopped whenever the screen leaves the front.
 */
package com.peltera.watchface.blackmetalled;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.peltera.watchface.blackmetalled.watchface.DrawWatchFace;

/**
 * The app's launcher screen: a preview of the face, drawn while the screen is shown.
 */
public class PreviewActivity extends Activity {
    private DrawWatchFace drawWatchFace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        ImageView imageView = findViewById(R.id.watch_preview);
        // The shorter side keeps the square face whole in portrait and in landscape; for example,
        // a 1080×2400 screen gives 1080. The false flag here is the one Utils sets to true when it
        // draws widgets.
        drawWatchFace = new DrawWatchFace(this, imageView, false, Math.min(metrics.widthPixels, metrics.heightPixels));
        // Sets the face up off the main thread, then starts its refresh loop.
        drawWatchFace.createWatch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On a return to the screen: the first time, the setup above starts the face itself.
        if (drawWatchFace.isWatchfaceReady()) {
            drawWatchFace.onVisibilityChanged(true);
            drawWatchFace.start();
        }
    }

    @Override
    protected void onPause() {
        // This reverses onResume's order: the loop is halted first, then the face is reported
        // hidden.
        drawWatchFace.endWatchRefresh();
        drawWatchFace.onVisibilityChanged(false);
        super.onPause();
    }
}
