package com.privoria.china;

import android.app.WallpaperManager;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;

/**
 * Robolectric 4.18.1's own WallpaperManager shadow names an SDK 36 class and fails to load on SDK 35
 * (NoClassDefFoundError: android/app/wallpaper/WallpaperDescription): this one keeps the bitmap set, or fails as told.
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaperManagerFix {
    /**
     * Static so tests can read them directly. reset() clears both, so one test's bitmap or failure
     * does not reach the next.
     */
    static Bitmap bitmap;
    /** What setBitmap throws, when a test sets it. */
    static IOException failure;

    @Implementation
    protected void setBitmap(Bitmap bitmap) throws IOException {
        // Checked before storing, so a failing call keeps the earlier bitmap.
        if (failure != null) {
            throw failure;
        }
        ShadowWallpaperManagerFix.bitmap = bitmap;
    }

    @Resetter
    public static void reset() {
        bitmap = null;
        failure = null;
    }
}
