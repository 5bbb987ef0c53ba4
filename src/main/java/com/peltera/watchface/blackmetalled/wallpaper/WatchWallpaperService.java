/*
 * Each engine owns a DrawWatchFace and a main-thread handler that drives a draw loop which
 * schedules itself again. Surface, scroll and visibility callbacks each record their new state and
 * call drawFrame. drawFrame first removes any queued frame, so at most one is pending. It then
 * draws only when the wallpaper is visible and has a surface, and schedules the next frame.
 * Destroying the surface or the engine removes the queued frame.
 */
package com.peltera.watchface.blackmetalled.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.peltera.watchface.blackmetalled.watchface.DrawWatchFace;

/**
 * The live wallpaper: the face drawn each frame on the home screen, placed by wallpaperSize and
 * wallpaperPlacement, and following the home screen's scroll.
 */
public class WatchWallpaperService extends WallpaperService {
    private final String SHARED_PREF_NAME = "BlackMetalLED_Prefs";

    @Override
    public Engine onCreateEngine() {
        return new WatchEngine();
    }

    class WatchEngine extends Engine {
        /**
         * Frames run on the main looper, the thread the engine's callbacks arrive on, so these
         * fields are read and written on one thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * One Runnable instance is used so removeCallbacks finds the frame already queued.
         */
        private final Runnable drawRunnable = this::drawFrame;
        private SharedPreferences sharedPrefs;
        private DrawWatchFace drawWatchFace;
        private SurfaceHolder surfaceHolder;
        private int surfaceWidth;
        /**
         * 0.5 is the middle of the scroll range; it is used until the first offset arrives.
         */
        private float scrollOffset = 0.5f;
        private boolean visible = false;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The face and its frame (1.48 times the face) fit the screen's width.
            int faceSize = (int) (Math.min(metrics.widthPixels, metrics.heightPixels) * 0.6f);
            // For example, a 1080×2400 screen gives a 648-pixel face, and 648 × 1.48 ≈ 959 fits in
            // 1080.
            drawWatchFace = new DrawWatchFace(WatchWallpaperService.this, null, false, faceSize);
            drawWatchFace.resetEverything();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // The holder is kept for drawFrame. onSurfaceDestroyed sets it back to null, and
            // drawing pauses until a new surface arrives here.
            surfaceHolder = holder;
            surfaceWidth = width;
            drawFrame();
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            // xOffset runs from 0 on the first home screen to 1 on the last.
            scrollOffset = xOffset;
            drawFrame();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // When hidden, false is stored first, so the drawFrame below only removes the queued
            // frame and the loop stops. Becoming visible starts the loop again.
            this.visible = visible;
            drawWatchFace.onVisibilityChanged(visible);
            drawFrame();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // Later callbacks see null and skip drawing until onSurfaceChanged supplies a new
            // surface.
            surfaceHolder = null;
            handler.removeCallbacks(drawRunnable);
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onDestroy() {
            handler.removeCallbacks(drawRunnable);
            drawWatchFace.onVisibilityChanged(false);
            super.onDestroy();
        }

        /**
         * Draws one frame and, while visible, asks for the next. Scrolled from the first home
         * screen (offset 0) to the last (1), the face moves from the right half to the left half.
         */
        private void drawFrame() {
            handler.removeCallbacks(drawRunnable);
            if (!visible || surfaceHolder == null) return;

            // lockCanvas returns null when the surface is not ready. The frame is then skipped,
            // but the next one is still scheduled.
            Canvas canvas = surfaceHolder.lockCanvas();
            if (canvas != null) {
                try {
                    canvas.drawColor(Color.BLACK);
                    drawWatchFace.onDraw();
                    // The x passed is surfaceWidth × (1 − offset). On a 1080-wide surface, offset
                    // 0 gives 1080, 0.5 gives 540 and 1 gives 0.
                    drawWatchFace.setLiveWallpaper(canvas, surfaceWidth * (1 - scrollOffset));
                } finally {
                    // This sits in finally, so the canvas is posted even if drawing throws; an
                    // unposted canvas would block the next lock.
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
            // When updateTime is unset, the next frame comes after 20 ms, about 50 frames a
            // second.
            handler.postDelayed(drawRunnable, sharedPrefs.getInt("updateTime", 20));
        }
    }
}
