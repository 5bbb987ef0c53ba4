/*
 * Lets tests run WatchWallpaperService's engine and read what it draws. lockCanvas hands out a
 * Canvas over one bitmap, so every frame paints into the same pixels, and the other SurfaceHolder
 * methods do nothing. showWallpaper sends the engine the callbacks a home screen would send, in
 * order, and leaves it visible with its draw loop running.
 */
package com.peltera.watchface.blackmetalled;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.peltera.watchface.blackmetalled.wallpaper.WatchWallpaperService;

import org.robolectric.Robolectric;

/**
 * A surface for the wallpaper engine, backed by a bitmap (Robolectric gives an engine none).
 */
class BitmapSurfaceHolder implements SurfaceHolder {
    final Bitmap bitmap;
    /**
     * The engine is kept so a test can send it further callbacks, such as offsets or visibility.
     */
    WallpaperService.Engine engine;

    BitmapSurfaceHolder(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /** Sets the live wallpaper drawing on a new surface of this size, as the home screen does. */
    static BitmapSurfaceHolder showWallpaper(int width, int height) {
        BitmapSurfaceHolder surface = new BitmapSurfaceHolder(width, height);
        WallpaperService.Engine engine = surface.engine = Robolectric.setupService(WatchWallpaperService.class).onCreateEngine();
        engine.onCreate(surface);
        // The order is create, surface created, surface changed, then visible. The engine stores
        // the holder and width in onSurfaceChanged and draws only once it is visible.
        engine.onSurfaceCreated(surface);
        engine.onSurfaceChanged(surface, 0, width, height);
        engine.onVisibilityChanged(true);
        return surface;
    }

    /**
     * Each lock gives a new Canvas on the same bitmap, so the bitmap holds the latest frame
     * painted over the earlier ones.
     */
    @Override public Canvas lockCanvas() { return new Canvas(bitmap); }
    @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
    /**
     * There is nothing to post, because the bitmap already holds the drawing.
     */
    @Override public void unlockCanvasAndPost(Canvas canvas) {}
    /**
     * The frame always matches the bitmap's size.
     */
    @Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
    @Override public Surface getSurface() { return null; }
    @Override public boolean isCreating() { return false; }
    @Override public void addCallback(Callback callback) {}
    @Override public void removeCallback(Callback callback) {}
    @Override public void setType(int type) {}
    @Override public void setFixedSize(int width, int height) {}
    @Override public void setSizeFromLayout() {}
    @Override public void setFormat(int format) {}
    @Override public void setKeepScreenOn(boolean screenOn) {}
}
